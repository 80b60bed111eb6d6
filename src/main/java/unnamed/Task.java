/*
 * Base for tasks the loader runs by slot from its key list.
 */
package unnamed;

/**
 * A task run by the loader.
 */
public abstract class Task {

    public abstract void run() throws Exception;
}
