package api

/**
 * The tracker's controller as the trackers see it: the id of the tracking task it runs.
 */
interface TaskExecutor {
    fun getTaskId(): String
}
