/*
 * Keeps a process-wide stack of activities in push order, so the most recent ones can be finished
 * together. push creates the stack lazily, and peek and the finish methods all work on that same
 * stack.
 */
package cynenor.com.cynenor.helper;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {

    private static ActivityStack instance;
    private Stack<Activity> activities;

    private ActivityStack() { }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }

        return instance;
    }

    public void push(Activity activity) {
        if (activities == null) {
            activities = new Stack<>();
        }

        activities.add(activity);

    }

    /**
     * Throws if nothing has been pushed yet: activities is null before the first push, and
     * lastElement throws on an empty stack.
     */
    public Activity peek() {
        return activities.lastElement();
    }

    public void finishActivity(Activity activity) {
        if (activities == null || activities.size() < 1 || activity == null) {
            return;
        }
        activity.finish();
        // Removing the activity after finishing it lets finishActivities peek the next one down;
        // without the removal it would keep finishing the same activity.
        activities.remove(activity);
    }

    /**
     * Finishes up to maxLevel activities from the top. With three pushed and maxLevel 2, the two
     * latest close and the first stays. It stops early once the stack is empty, and a maxLevel of
     * 0 or below does nothing.
     */
    public void finishActivities(int maxLevel) {
        for(int level = 0; level < maxLevel; level++) {
            if (activities == null || activities.size() < 1) {
                return;
            }
            Activity activity = peek();
            if (activity == null) {
                return;
            }
            finishActivity(activity);
        }
    }
}
