package unnamed;

import java.util.Vector;

/**
 * Runs AlarmTasks on one timer thread. The thread starts with the first scheduled task and ends
 * when no task is left. A listener's exception does not stop the thread.
 */
public final class Scheduler implements Runnable {

    private final Vector tasks = new Vector();
    private Thread thread;

    public final void schedule(AlarmTask task) {
        if (task == null) {
            return;
        }
        synchronized (tasks) {
            if (task.repeat == 0) {
                return;
            }
            task.nextTime = System.currentTimeMillis() + Math.max(0, task.delay);
            // A task replaces the one scheduled under its id (a page commit reschedules the HOT timer).
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (((AlarmTask) tasks.elementAt(i)).id == task.id) {
                    tasks.removeElementAt(i);
                }
            }
            tasks.addElement(task);
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
            tasks.notifyAll();
        }
    }

    /**
     * Cancels every task scheduled under the session key.
     */
    public final void cancel(String key) {
        if (key == null) {
            return;
        }
        synchronized (tasks) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (key.equals(((AlarmTask) tasks.elementAt(i)).sessionKey)) {
                    tasks.removeElementAt(i);
                }
            }
            tasks.notifyAll();
        }
    }

    public final void run() {
        while (true) {
            AlarmTask due = null;
            synchronized (tasks) {
                if (tasks.size() == 0) {
                    thread = null;
                    return;
                }
                AlarmTask next = (AlarmTask) tasks.elementAt(0);
                for (int i = 1; i < tasks.size(); i++) {
                    AlarmTask task = (AlarmTask) tasks.elementAt(i);
                    if (task.nextTime < next.nextTime) {
                        next = task;
                    }
                }
                long wait = next.nextTime - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        tasks.wait(wait);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                due = next;
                if (due.repeat > 0 && --due.repeat == 0) {
                    tasks.removeElement(due);
                } else {
                    // A period of 0 or less would fire without pause; such a task fires once.
                    if (due.period <= 0) {
                        tasks.removeElement(due);
                    } else {
                        due.nextTime += due.period;
                        long now = System.currentTimeMillis();
                        if (due.nextTime < now) {
                            due.nextTime = now;
                        }
                    }
                }
            }
            try {
                if (due.listener != null) {
                    due.listener.onTimer(due.id, due);
                }
            } catch (Throwable e) {
            }
        }
    }
}
