/*
 * Callback through which background tasks report a named task's status and any exception.
 */
package main;

public interface MyProgressListener {
    public void progressReady(String task_name, String description, Exception e);
}
