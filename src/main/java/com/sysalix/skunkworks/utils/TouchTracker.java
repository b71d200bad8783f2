/*
 * Logs one MotionEvent through Logger at warning level, choosing the message by masked action:
 * pointer down, pointer up, move, or anything else. For a move it logs each batched historical
 * sample of each pointer, then the current sample. Each sample's age is measured against one
 * uptime reading taken on entry.
 */
package com.sysalix.skunkworks.utils;

import android.os.SystemClock;
import android.view.MotionEvent;

public class TouchTracker {
    static void dumpMotionEvent(MotionEvent event) {
        int type = event.getActionMasked();
        int pidx = event.getActionIndex();
        int pointers = event.getPointerCount();
        // Read once, so every dt in one call shares the same reference; event times use this same
        // uptime clock, so dt is the sample's age in milliseconds.
        long now = SystemClock.uptimeMillis();

        switch (type) {
            case MotionEvent.ACTION_DOWN: // first touch
            case MotionEvent.ACTION_POINTER_DOWN: // second, etc touch down
            {
                Logger.warn("Down " + pidx + " (" + event.getPointerId(pidx) + ")");
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: // 2nd, etc up
            case MotionEvent.ACTION_UP: // end drag
            {
                Logger.warn("Up   " + pidx + " (" + event.getPointerId(pidx) + ")");
                break;
            }

            case MotionEvent.ACTION_MOVE: { // some move
                // The count adds 1 for the current sample on top of the batched history; pidx is
                // the action index, not a pointer id.
                Logger.warn("Move with " + (event.getHistorySize() + 1) + " pts, id " + pidx);

                for (int p = 0; p < event.getHistorySize(); p++) {
                    for (int i = 0; i < pointers; i++) {
                        // Labels count down toward the newest sample; with 3 history entries, p=0
                        // prints 3 for the oldest and p=2 prints 1.
                        Logger.warn("  " + (event.getHistorySize() - p) + " i " + i + " id: " + event.getPointerId(i) + ": " + event.getHistoricalX(i, p) + "  dt: " + (now - event.getHistoricalEventTime(p)));
                    }
                }

                for (int i = 0; i < pointers; i++) {
                    // The current sample is labelled 0, ending that countdown; only X is logged.
                    Logger.warn("  " + 0 + " " + i + ": i " + i + " id: " + event.getPointerId(i) + " " + event.getX(i) + "  dt: " + (now - event.getEventTime()));
                }
                break;
            }

            default: {
                // Only pointer 0 is read here.
                Logger.warn("UNKNOWN c " + event.getHistorySize() + "  t " + event.getActionMasked() + "  i " + event.getActionIndex() + "  id " + event.getPointerId(0) + "  xy " + event.getX(0) + "  c " + event.getPointerCount());
                break;
            }
        }
    }
}
