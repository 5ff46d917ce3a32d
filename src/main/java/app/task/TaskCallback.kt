/*
 * One callback that receives the finished or cancelled BaseTask.
 */
package app.task

/**
 * Told by DialogTaskController when its task has finished or was cancelled.
 */
interface TaskCallback {
    fun onTaskDone(task: BaseTask)
}
