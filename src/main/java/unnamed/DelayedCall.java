/*
 * Keeps commands scheduled by frame number for StringListeners, in a singly linked list sorted by
 * dueFrame; runFrame calls runDue each frame to deliver them through onValue.
 */
package unnamed;

public class DelayedCall {
  public static DelayedCall head;
  public DelayedCall taskQueueTail;
  public StringListener target;
  public String command;
  // Absolute deadline for the call, in frames.
  public int dueFrame;

  public DelayedCall(StringListener target, int d, String cmd) {
    dueFrame=AppScreen.frameCounter +d;
    this.target=target;
    command=cmd;
    // Only one call per target is kept, since an earlier entry is dropped first. Equal deadlines
    // run in insertion order.
    removeTarget(target);
    DelayedCall p=head, q;
    for (
        q=null; p!=null&&p.dueFrame<=dueFrame; p=p.taskQueueTail) {
      q=p;
    }
    taskQueueTail=p;
    if (q==null) {
      head=this;
    } else {
      q.taskQueueTail=this;
    }
  }

  public static void removeTarget(StringListener target) {
    DelayedCall p=head;
    DelayedCall q=null;
    while (p!=null && p.target!=target) {
      q=p;
      p=p.taskQueueTail;
    }
    if (p==null) return;
    p=p.taskQueueTail;
    if (q==null) {
      head=p;
    } else {
      q.taskQueueTail=p;
    }
  }

  public static void runDue() {
    DelayedCall p;
    StringListener t;
    String c;
    while (head!=null && head.dueFrame<=AppScreen.frameCounter) {
      p=head;
      t=p.target;
      c=p.command;
      // Unlinked before onValue, so a call made at frame 100 with d=5 runs at 105 and may
      // reschedule itself.
      head=p.taskQueueTail;
      t.onValue(c);
    }
  }

}
