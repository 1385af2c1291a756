package jeus.management.j2ee.statistics;

/**
 * The statistics of a resource adapter's work manager: the times and worker counts its work
 * manager registers.
 */
public class JCAWorkManagerStatsHolder extends StatsHolder {
}
