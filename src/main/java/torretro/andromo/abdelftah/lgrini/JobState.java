/*
 * Cancellation wins: once a job is CANCELLED, the worker's later steps leave its state alone.
 */
package torretro.andromo.abdelftah.lgrini;

/**
 * The state of one load, save or expand: set on the worker thread and, on a cancel, from the main
 * thread.
 */
public enum JobState {
    PENDING, RUNNING, DONE, ERROR, CANCELLED
}
