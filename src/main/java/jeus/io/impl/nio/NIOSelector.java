package jeus.io.impl.nio;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;

import jeus.io.Selector;
import jeus.io.handler.RunnableStreamHandler;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

/**
 * NIOSelector is the TCP channel selector that waits for network
 * events on registered channels.
 * It uses a java.nio.channels.selector to select.
 *
 */
public class NIOSelector extends Selector implements Runnable {
    /** Nio selector for this select thread */
    private java.nio.channels.Selector selset;

    /**
     * <pre>
     * if destroyed, selection ends and selector is closed and all keys are canceled and for each key, the
     * attached NIOStreamHandler is closed
     * </pre>
     */
    private volatile boolean destroyed;

    /** Map of pending actions: channel to attached stream handler */
    private final Map<SocketChannel, StreamHandler> channelStreamHandlerMap = new HashMap<SocketChannel, StreamHandler>();

    /**
     * The thread on which the selector operates
     */
    private Thread selectorThread;

    /**
     * ThreadGroup of the selector thread
     */
    private ThreadGroup selectorThreadGroup;

    /**
     * Shared by every NIOSelector instance.
     */
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");


    /**
     * Constructor.
     * @throws RuntimeException if the java.nio selector cannot be opened
     */
    private NIOSelector(String threadName, boolean daemon) {
        // The selector thread starts inside the constructor, so the instance is selecting before
        // open() returns.
        try {
            // Opens the selector and create selset ( java.nio.channels.
            // Selector )
            selset = java.nio.channels.Selector.open();
            runSelectorOnThread(daemon, threadName);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Selector open(String threadName, boolean daemon) {
        return new NIOSelector(threadName, daemon);
    }

    /**
     * Start selector using selector thread(threadName).
     */
    void runSelectorOnThread(boolean isDaemon, String threadName) {
        // Each selector gets its own group, which is exposed through getThreadGroup().
        selectorThreadGroup = new ThreadGroup("SelectorThreadGroup");
        selectorThread = new Thread(selectorThreadGroup, this, threadName);
        selectorThread.setDaemon(isDaemon);
        selectorThread.setPriority(Thread.MAX_PRIORITY);

        selectorThread.start();
    }

    /**
     * Add select item (streamHandler) to this selector. A RunnableStreamHandler runs its own thread; otherwise the
     * channel is made non-blocking and a register action is queued in the channel_streamHandler map, to be
     * registered by the selector thread.
     *
     * @param streamHandler NIOStreamHandler to be selected.
     */
    @Override
    public void addSelectItem(StreamHandler streamHandler) throws IOException {
        // A duplicate add is ignored.
        if (streamHandler.isRegistered())
            return;

        streamHandler.setSelector(interceptor);

        if (streamHandler instanceof RunnableStreamHandler) {
            ((RunnableStreamHandler)streamHandler).runThread();
        } else {
            SocketChannel socketChannel = streamHandler.getSocket().getChannel();
            // A selector accepts only non-blocking channels; register() throws
            // IllegalBlockingModeException otherwise.
            socketChannel.configureBlocking(false); // set to non-blocking

            // insert this channel and streamHandler to this selector's
            // channel_streamHandler map. synchronized because the map is
            // used by other threads and the selector thread
            synchronized (channelStreamHandlerMap) {
                // The state and the map entry are set under one lock, so preSelect never sees an
                // entry without its action.
                streamHandler.setRegisterAction();
                // Entries are keyed by channel, so a second entry for the same channel replaces
                // the first.
                channelStreamHandlerMap.put(socketChannel, streamHandler);
            }

            // if Thread.currentThread() is equal to selectorreadthread then
            // this channel and selector will be added later in selector's
            // selablechannel if not Thread.currentThread() calls wakeup() of
            // selector to releases the thread blocked in a selector's select()
            // and register method
            if (Thread.currentThread() != selectorThread)
                selset.wakeup();
        }
    }

    /**
     * Updates the action of the streamHandler after it's update requested.
     *
     * <li> If streamHandler's action is already cancel, nothing is done.
     *
     * <li> If channel, related paramter streamHandler, is not included in this selctor then Insert paramter
     * streamHandler in selctor's channel_streamHandler map.
     *
     * <li> If Thread.currentThread() is equal to selectorreadthread then paramter streamHandler's action
     * (InterestActionOps) will be added later in selctor's register method if not Thread.currentThread() calls
     * wakeup() of selector to releases the thread blocked in a selector's select() and register method Register
     *
     * @param streamHandler NIOStreamHandler to be modified.
     */
    @Override
    public void updateSelectItem(StreamHandler streamHandler) {
        // synchronized because the map is used by other threads and the
        // selector thread
        synchronized (channelStreamHandlerMap) {
            // because paramter streamHandler is already canceled then return
            if (streamHandler.isCancelActionState()) {
                if (logger.isLoggable(JeusMessage_Network._216_LEVEL))
                    logger.log(JeusMessage_Network._216_LEVEL, JeusMessage_Network._216);

                return;
            }

            SocketChannel channel = streamHandler.getSocket().getChannel();

            streamHandler.setUpdateAction();

            // if this channel related streamHandler is not included in this
            // selctor then Insert paramter streamHandler in selctor's channel_streamHandler
            // map.
            Object reg = channelStreamHandlerMap.get(channel);
            // An entry already queued for the channel is kept. preSelect reads the handler's
            // current state, not the kind of entry.
            if (reg == null) {
                channelStreamHandlerMap.put(channel, streamHandler);
                if (logger.isLoggable(JeusMessage_Network._212_LEVEL))
                    logger.log(JeusMessage_Network._212_LEVEL, JeusMessage_Network._212, this);
            }
        }

        // if Thread.currentThread() is equal to selectorreadthread then paramter streamHandler's
        // action (InterestActionOps) will be added later in selctor's register method if not
        // calls wakeup() of selector to releases the thread blocked in a selector's select()
        // and register method
        if (Thread.currentThread() != selectorThread)
            selset.wakeup();
    }

    /**
     * Removes the streamHandler from the selectable items.
     *
     * <li> If the streamHandler is not registered, nothing is done.
     *
     * <li> If an action is already pending for the channel, a pending register action is dropped from the map and
     * a pending update action is turned into a cancel action.
     *
     * <li> Otherwise a cancel action is set and the streamHandler is inserted in the channel_streamHandler map.
     *
     * <li> if this thread is not selectorreadthread. then call wakeup() of selector for wake the thread
     * blocked in select() and register() or cancel() method.
     */
    @Override
    public void removeSelectItem(StreamHandler streamHandler) {
        // synchronized because the map is used by other threads and the
        // selector thread
        synchronized (channelStreamHandlerMap) {
            // not registered, nothing to remove
            if (!streamHandler.isRegistered())
                return;

            SocketChannel channel = streamHandler.getSocket().getChannel();
            Object reg = channelStreamHandlerMap.get(channel);
            if (reg != null) {
                // a pending register is dropped, a pending update becomes a cancel
                if (streamHandler.isRegisterActionState())
                    channelStreamHandlerMap.remove(channel);
                if (streamHandler.isUpdateActionState())
                    streamHandler.setCancelAction();
            }
            // no pending action: queue a cancel action for the selector thread
            else {
                // A key exists, so the cancel must be queued for the selector thread.
                streamHandler.setCancelAction();
                channelStreamHandlerMap.put(channel, streamHandler);
            }
        }

        // because this thread is not selectorreadthread then call wakeup() of
        // selector for wake the thread blocked in select() and register() or
        // cancel() method
        if (Thread.currentThread() != selectorThread) {
            selset.wakeup();
        }
    }

    /**
     * Selects the registered streamHandlers and runs them if the selector isn't destroyed.
     */
    @Override
    public void run() {
        // Count of selecting failure
        int failCount = 0;
        // Count of selecting insufficient waking time
        long wakeCount = 0;
        // This is the selector's own selected-key set. Nio never clears it, so wakedStreamHandler
        // removes every key it processes.
        Set<SelectionKey> selectedKeys;

        // Keys left unfinished, swapped with newRemainKeys each round
        Set<SelectionKey> remainKeys = new HashSet<SelectionKey>();
        // remainKeys holds keys whose handler reported unfinished work; newRemainKeys collects the
        // next round's leftovers.
        Set<SelectionKey> newRemainKeys = new HashSet<SelectionKey>();

        while (!destroyed) {
            try {
                // failCount is reset only at the end of a round that passes the early-wake check.
                // While selects keep failing, the selector is therefore rebuilt every round.
                if (failCount >= JeusNetProperties.SELECT_FAIL_LIMIT) {
                    replaceSelector();
                }

                List<StreamHandler> preSelectList = null;
                
                int preSelectActionCount;
                // Draining happens under the map lock, so other threads cannot change the map
                // mid-iteration. The pre-drain count is kept to tell whether an early wake-up was
                // caused by queued actions.
                synchronized (channelStreamHandlerMap) {
                    // Applies the pending actions to the selector.
                	preSelectActionCount = channelStreamHandlerMap.size();

                    if(preSelectActionCount > 0) {
                    	preSelectList = preSelect();
                    }
                }

                // destroySelector() may have run while preSelect held the lock.
                if (destroyed) {
                    break;
                }

                // Process waked streamHandler from preSelect if there is at least one
                if(preSelectList != null) {
                    // Handlers whose interest changed run once at once, using their interest
                    // events as the ready set instead of waiting for select.
                    for (StreamHandler streamHandler : preSelectList) {
                        NIOStreamHandler nioStreamHandler = (NIOStreamHandler)streamHandler;
                        boolean remain = runWaked(nioStreamHandler, nioStreamHandler.getInterestEvents());
                        if (remain) {
                            remainKeys.add(nioStreamHandler.getSelectItem());
                        }
                    }
                }

                // Process keys left unfinished in the previous round
                if (!remainKeys.isEmpty()) {
                    // This empties remainKeys and fills newRemainKeys; the swap reuses both sets
                    // without allocating.
                    wakedStreamHandler(remainKeys, newRemainKeys);

                    // Swap remainKeys with newRemainKeys
                    Set<SelectionKey> temp = remainKeys;
                    remainKeys = newRemainKeys;
                    newRemainKeys = temp;
                }

                int selectedCount;
                long startTime;
                long elapsedTime;
                try {
                    startTime = System.currentTimeMillis();
                    // With work still pending, selectNow() keeps the loop from blocking on it.
                    if (remainKeys.isEmpty()) {
                        selectedCount = selset.select(JeusNetProperties.SELECT_TIMEOUT);
                    } else {
                        selectedCount = selset.selectNow();
                    }
                    elapsedTime = (System.currentTimeMillis() - startTime);
                    selectedKeys = selset.selectedKeys();

                    // Nothing was selected and select() returned more than 10 ms early. For
                    // example, with SELECT_TIMEOUT 1000, a return after under 990 ms counts.
                    // selectNow() rounds never reach this, since remainKeys is non-empty then.
                    if (selectedCount == 0 && selectedKeys.isEmpty() && remainKeys.isEmpty()
                            && (elapsedTime < (JeusNetProperties.SELECT_TIMEOUT - 10))) {

                        // Woke up early with nothing selected
                        int actionCount;
                        synchronized (channelStreamHandlerMap) {
                            actionCount = channelStreamHandlerMap.size();
                        }
                        // Only wake-ups with no queued actions before or after count. wakeCount is
                        // not reset once past the limit, so every further such wake-up sleeps.
                        if (actionCount == 0 && preSelectActionCount == 0) {
                            if (++wakeCount >= JeusNetProperties.SELECT_WAKE_LIMIT)
                                handleWakeLimit(wakeCount);

                            continue;
                        }

                        // Pending actions existed, so the early wake-up is not counted
                        wakeCount = 0L;
                        continue;
                    }
                } catch (IOException ioe) {

                    if (logger.isLoggable(JeusMessage_Network._215_LEVEL))
                        logger.log(JeusMessage_Network._215_LEVEL, JeusMessage_Network._215, selectorThread.getName(), ioe);
                    // Each failed select counts toward rebuilding the selector.
                    ++failCount;
                    continue;
                } catch (NullPointerException ioe) {

                    if (logger.isLoggable(JeusMessage_Network._208_LEVEL))
                        logger.log(JeusMessage_Network._208_LEVEL, JeusMessage_Network._208, selectorThread.getName(), ioe);
                    ++failCount;
                    continue;
                } catch (java.nio.channels.CancelledKeyException ex) {

                    if (logger.isLoggable(JeusMessage_Network._209_LEVEL))
                        logger.log(JeusMessage_Network._209_LEVEL, JeusMessage_Network._209, selectorThread.getName(), ex);
                    ++failCount;
                    continue;
                }

                wakeCount = 0L;
                failCount = 0;

                if (destroyed) {
                    break;
                }

                wakedStreamHandler(selectedKeys, remainKeys);
            } catch (Throwable t) {

                if (logger.isLoggable(JeusMessage_Network._210_LEVEL))
                    logger.log(JeusMessage_Network._210_LEVEL, JeusMessage_Network._210, selectorThread.getName(), t);
            }
        }

        try {
            if (logger.isLoggable(JeusMessage_Network._214_LEVEL))
                logger.log(JeusMessage_Network._214_LEVEL, JeusMessage_Network._214, selectorThread.getName());

            // destroy selector, selectkey and attachedobject

            Set<SelectionKey> keys;
            
            // Shutdown: every remaining key is cancelled and its handler closed.
            while (true)
            {
                try
                {
                	keys = selset.keys();	
                	break;
                }
                catch(NoSuchElementException nseex)
                {
                	// retry until the key set can be read
                }
            }

            remainKeys.clear();
            newRemainKeys.clear();

            for (SelectionKey key : keys) {
                StreamHandler streamHandler = (StreamHandler)key.attachment();
                key.cancel();
                // The attachment is never null, because every key is registered with its handler
                // attached.
                streamHandler.close(new IOException("Selector destroyed"));
            }

            selset.close();
        } catch (IOException e) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, e.getMessage(), e);
            }
        }
    }

    /**
     * Prepare the channels for select and manage the relevant connection events and connection states (see {@link NIOStreamHandler})
     *
     * <li> Remove every entry of the channel_streamHandler map while applying it.
     * <li> Set actions to selectkey.
     *
     * @return {@link StreamHandler} list which has update READ/WRITE event requests
     */
    private List<StreamHandler> preSelect() {
        List<StreamHandler> ret = new ArrayList<StreamHandler>();
        Set<Map.Entry<SocketChannel, StreamHandler>> entrySet = channelStreamHandlerMap.entrySet();

        // iterate channelStreamHandlerMap to apply actions to selection keys
        Iterator<Map.Entry<SocketChannel, StreamHandler>> iterator = entrySet.iterator();

        while (iterator.hasNext()) {
            Map.Entry<SocketChannel, StreamHandler> entry = iterator.next();
            SelectableChannel channel = entry.getKey();
            NIOStreamHandler streamHandler = (NIOStreamHandler)entry.getValue();

            try {
                // Register if a register action is pending
                if (streamHandler.isRegisterActionState()) {
                    // Interest is masked by eventFilter, both here and when re-registering in
                    // replaceSelector.
                    SelectionKey selectionKey = channel.register(selset, (short) (streamHandler.getInterestEvents() & eventFilter), streamHandler);

                    streamHandler.setSelectItem(selectionKey);
                    increaseRegisteredSocketNum();
                }

                if (streamHandler.isUpdateActionState()) {
                    SelectionKey selectionKey = streamHandler.getSelectItem();
                    // The key is null if the channel was never registered, and invalid once
                    // cancelled or closed. In that case the update is only logged and the handler
                    // is not run.
                    if (selectionKey != null && selectionKey.isValid()) {
                        if (logger.isLoggable(JeusMessage_Network._201_LEVEL))
                            logger.log(JeusMessage_Network._201_LEVEL, JeusMessage_Network._201, getInterestEventsName(streamHandler.getInterestEvents()), streamHandler);

                        selectionKey.interestOps(streamHandler.getInterestEvents() & eventFilter);

                        // updated handlers are run once by the caller
                        ret.add(streamHandler);
                    } else if (logger.isLoggable(JeusMessage_Network._202_LEVEL)) {
                        logger.log(JeusMessage_Network._202_LEVEL, JeusMessage_Network._202, getInterestEventsName(streamHandler.getInterestEvents()), streamHandler);
                    }
                }

                // Cancel only if there is a selection key
                if (streamHandler.isCancelActionState()) {
                    SelectionKey selectionKey = streamHandler.getSelectItem();
                    // Without a key there is nothing to undo, and the count stays balanced with
                    // increaseRegisteredSocketNum().
                    if (selectionKey != null) {
                        selectionKey.cancel();
                        streamHandler.keyCancelCalled();
                        streamHandler.setSelectItem(null);

                        decreaseRegisteredSocketNum();
                    }
                }
            } catch (CancelledKeyException ex) {
                if (logger.isLoggable(JeusMessage_Network._203_LEVEL))
                    logger.log(JeusMessage_Network._203_LEVEL, JeusMessage_Network._203, selectorThread.getName(), ex);
            } catch (ClosedChannelException ex) {
                if (logger.isLoggable(JeusMessage_Network._204_LEVEL))
                    logger.log(JeusMessage_Network._204_LEVEL, JeusMessage_Network._204, selectorThread.getName(), ex);
                // A channel closed before registration cannot be selected again, so its handler is
                // closed.
                streamHandler.close(ex);
            } finally {
                // Every entry is removed even when applying it throws, so each queued action is
                // applied at most once.
                iterator.remove();
            }
        }

        return ret;
    }

    /**
    * Returns number of registered socket by this selector.
    *
    * @return number of registered socket
    */
    @Override
    public int getRegisteredSocketNum() {

        return numOfSocket.get();
    }

    /**
     * Do next depending on waked state of SocketChannel which is made the changing of nio-selector.
     * <li>remove waked SocketChannel from SelectedKeys.
     * <li>execute the streamHandler's waked( ) method.
     *
     * @param readyOpList readyList of SocketChannel that have changed state.
     * @param remainKeys set receiving the keys whose processing is not finished
     */
    private void wakedStreamHandler(Set<SelectionKey> readyOpList, Set<SelectionKey> remainKeys) {
        // retrieve the waked channel and streamHandler
        Iterator<SelectionKey> ret = readyOpList.iterator();

        while (ret.hasNext()) {
            SelectionKey selKey = ret.next();
            NIOStreamHandler streamHandler = (NIOStreamHandler)selKey.attachment();

            int readyOps;
            try {
                readyOps = selKey.readyOps();
            } catch (CancelledKeyException ex) {
                // The key was cancelled after select, so the handler is queued for removal instead
                // of being run.
                removeSelectItem(streamHandler);
                ret.remove();
                continue;
            }
            // run the waked method of streamHandler, keep the key if work
            // remains and remove it from the processed set
            try {
                boolean hasRemain = runWaked(streamHandler, readyOps);
                if (hasRemain) {
                    remainKeys.add(selKey);
                }
            } finally {
                // The key leaves the processed set even if runWaked throws.
                ret.remove();
            }
        }
    }

    /**
     * Handle the case when the selector wakes over the limit specified in the property
     *
     * @param wakeCount count of the wake up of the selector
     */
    private void handleWakeLimit(long wakeCount) {
        // Logs once every SELECT_WAKE_LIMIT wake-ups; with a limit of 100, at 100, 200 and so on.
        // The sleep happens on every call.
        if (wakeCount % JeusNetProperties.SELECT_WAKE_LIMIT == 0) {
            if (logger.isLoggable(JeusMessage_Network._213_LEVEL))
                logger.log(JeusMessage_Network._213_LEVEL, JeusMessage_Network._213);
        }

        try {
            // Sleep to handle wake up over the limit
            Thread.sleep(JeusNetProperties.SELECT_WAKE_SLEEP);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * To handle the continuous exception, the selector will be re-built every specific number of failure. Validate the
     * current selector keys, cancel their selection and re-register these channels to a new selector that will be used
     * to replace the old one.
     */
    private void replaceSelector() throws IOException {
        if (logger.isLoggable(JeusMessage_Network._206_LEVEL))
            logger.log(JeusMessage_Network._206_LEVEL, JeusMessage_Network._206, Long.valueOf(JeusNetProperties.SELECT_FAIL_LIMIT), selectorThread.getName());

        java.nio.channels.Selector newSelset;
        newSelset = java.nio.channels.Selector.open();

        Set<SelectionKey> keys = selset.keys();

        for (SelectionKey oldSelectionKey : keys) {
            // Every key in this selector is registered with its handler attached.
            NIOStreamHandler streamHandler = (NIOStreamHandler)oldSelectionKey.attachment();
            try {
                SelectableChannel channel = oldSelectionKey.channel();

                // Re-register only valid keys
                if (oldSelectionKey.isValid()) {
                    // Relate stream-handler with newly created selection key
                    oldSelectionKey.cancel();
                    // The old key is cancelled first. Each valid key moves one-for-one, so the
                    // registered socket count does not change.
                    SelectionKey newSelectionKey = channel.register(newSelset, (short) (streamHandler.getInterestEvents() & eventFilter),
                            streamHandler);
                    streamHandler.setSelectItem(newSelectionKey);
                }
            } catch (ClosedChannelException e) {
                streamHandler.close(e);
            }
        }

        // The new selector is installed before the old one is closed.
        java.nio.channels.Selector old = selset;
        selset = newSelset;
        try {
            old.close();
        } catch (Exception ignore) {
        }

        if (logger.isLoggable(JeusMessage_Network._207_LEVEL))
            logger.log(JeusMessage_Network._207_LEVEL, JeusMessage_Network._207, selectorThread.getName());
    }

    /**
     * Execute a streamHandler process. If an IOException occurs in streamHandler.waked( ), close the streamHandler
     * and remove it from this selector. A streamHandler that is already closed is closed again and removed.
     *
     * @return the result of streamHandler.waked( ), true if work remains
     */
    private boolean runWaked(NIOStreamHandler streamHandler, int readyOps) {
        boolean hasRemain = false;

        try {
            // A handler with a pending cancel is not run, and reports no remaining work.
            if (!streamHandler.isClosed()) {
                if (!streamHandler.isCancelActionState()) {
                    hasRemain = streamHandler.waked(readyOps);
                }
                return hasRemain;
            }

            try {
                streamHandler.close(new IllegalStateException("Stream Handler selected from selector is"
                        + " already closed"));
                // A handler that is still selected after closing is closed again to report the
                // state, and is always queued for removal.
                return hasRemain;
            } finally {
                removeSelectItem(streamHandler);
            }
        } catch (IOException ex) {
            if (logger.isLoggable(JeusMessage_Network._211_LEVEL))
                logger.log(JeusMessage_Network._211_LEVEL, JeusMessage_Network._211, streamHandler, selectorThread.getName());
            try {
                streamHandler.close(ex);
            } finally {
                removeSelectItem(streamHandler);
            }
            // After an IOException the handler is closed and removed, and no work is reported as
            // remaining.
            return hasRemain;
        }
    }

    /**
     * Retrieve a string expression of interest option value for logging purpose.
     *
     * @param interestEvents the interest option value from the requester
     * @return the string expression of the interest option.
     */
    private String getInterestEventsName(int interestEvents) {
        StringBuilder ret = new StringBuilder();

        // OP_READ and OP_WRITE are single positive bits, so a result greater than 0 means the bit
        // is set.
        if ((interestEvents & SelectionKey.OP_READ) > 0)
            ret.append("READ");

        if ((interestEvents & SelectionKey.OP_WRITE) > 0) {
            if (ret.length() > 0)
                ret.append(" & WRITE");
            else
                ret.append("WRITE");
        }

        return ret.toString();
    }

    /**
     * Set a flag to destroy this selector, which will be complete later by the selector thread.
     */
    @Override
    public void destroySelector() {
        // The flag is volatile so the selector thread sees it. wakeup() makes a blocking select
        // return so the loop checks it. The selector may already be closed by that thread.
        destroyed = true;
        try {
            selset.wakeup();
        } catch (ClosedSelectorException ignore) {
        }
    }

    @Override
    public ThreadGroup getThreadGroup() {
        return selectorThreadGroup;
    }

    @Override
    public int getSelectorType() {
        return 1;
    }

    @Override
    public String toString() {
        return "NIOSelector:" + selectorThread.getName();
    }
}
