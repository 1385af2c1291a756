package jeus.util;

/**
 * What a thread pool does with a thread that has run one task longer than its max stuck thread
 * time. Each action also logs the thread.
 */
public enum StuckThreadHandlingActionType {
    /** Only logs the thread. */
    ACTION_NONE,
    /** Interrupts the thread. */
    ACTION_INTERRUPT,
    /** Leaves the thread to its task and stops counting it, so the pool can start another. */
    ACTION_IGNORE_AND_REPLACE
}
