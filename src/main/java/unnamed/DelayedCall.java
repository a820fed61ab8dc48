/*
 * Keeps commands scheduled by frame number for StringListeners, in a singly linked list sorted by
 * dueFrame; runFrame calls runDue each frame to deliver them through onValue.
 */
package unnamed;

public class DelayedCall {
  public static DelayedCall head;
  public DelayedCall next;
  public StringListener target;
  public String command;
  // Absolute deadline for the call, in frames.
  public int dueFrame;

  public DelayedCall(StringListener target, int delay, String cmd) {
    dueFrame=AppScreen.frameCounter +delay;
    this.target=target;
    command=cmd;
    // Only one call per target is kept, since an earlier entry is dropped first. Equal deadlines
    // run in insertion order.
    removeTarget(target);
    DelayedCall p=head, q;
    for (
        q=null; p!=null&&p.dueFrame<=dueFrame; p=p.next) {
      q=p;
    }
    next=p;
    if (q==null) {
      head=this;
    } else {
      q.next=this;
    }
  }

  public static void removeTarget(StringListener target) {
    DelayedCall p=head;
    DelayedCall q=null;
    while (p!=null && p.target!=target) {
      q=p;
      p=p.next;
    }
    if (p==null) return;
    p=p.next;
    if (q==null) {
      head=p;
    } else {
      q.next=p;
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
      head=p.next;
      t.onValue(c);
    }
  }

}
