package unnamed;

import survol.FM.FM;

public final class DocNode implements StringListener {
	public Frame owner;
	public String label;
	public int state;
	public DocNode firstChild;
	public DocNode nextSibling;
	public int delay;
	public String body;
	public int index;

	public static DocNode findOwnerNode(Frame doc) {
		for (;;) {
			doc = doc.parent;
			if (doc == null) return null;
			if (doc.request != null) return doc.request;
		}
	}

	public final void init(String label, int delay) {
		this.label = label;
		this.delay = delay;
		state = 0;
	}

	public DocNode(Frame doc, String label, int delay) {
		this.owner = doc;
		init(label, delay);
		DocNode node = findOwnerNode(doc);
		if (node != null) {
			nextSibling = node.firstChild;
			node.firstChild = this;
		}
	}

	public final DocNode childAt(int index) {
		for (DocNode child=firstChild; child != null; child = child.nextSibling) {
			if (--index < 0) return child;
		}
		return null;
	}

	public final void onValue(String result) {
		if (result == null) {
			state = 0;
			if (owner.transition != null) {
				owner.load(1);
			}
		} else {
			if (result.length() > 1) {
				FM.print(result.substring(0, 1)+this);
			}
			// A result of length 3 resets the state to 0. Any other marks the node done and
			// schedules a DelayedCall when delay is positive.
			setDone(result.length() == 3);
		}
	}

	public final void detach() {
		DocNode parent = findOwnerNode(owner);
		Util.checkCondition(parent != null, 416);
		DocNode child = parent.firstChild;
		if (child == this) {
			parent.firstChild = nextSibling;
		} else {
			for (;child != null; child = child.nextSibling) {
				if (child.nextSibling == this) {
					child.nextSibling = nextSibling;
					break;
				}
			}
		}
		nextSibling = null;
		owner = null;
		label = null;
	}

	public final void markReady() {
		state = 1;
	}

	private final void setDone(boolean reset) {
		if (reset) {
			state = 0;
		} else {
			state = 2;
			if (delay > 0) {
				new DelayedCall(this, delay, null);
			}
		}
	}

	/**
	 * Ancestors are tried first, each passing this node as the child to skip. Children are then
	 * taken from whichever side of toDiscard has more left, so with five children and toDiscard at
	 * 1 the order is 4, 3, 2, 0. With no toDiscard the order runs from last to first.
	 */
	public final int findBest(DocNode toDiscard, int valueTarget) {
		boolean forceExpand = null == toDiscard;
		int value = 0;
		DocNode best = null;
		DocNode parent = findOwnerNode(owner);
		if (parent != null) {
			if ((value = parent.findBest(this, valueTarget)) > valueTarget) {
				return value;
			}
		}
		int high = 0;
		int count = -1;
		int pos = -1;
		for (DocNode n=firstChild; n != null; n=n.nextSibling) {
			count++;
			if (n == toDiscard) {
				pos = count;
			}
		}
		for (;;) {
			if (high == pos && count == pos) return value;
			if (count < 0) return value;
			int pick;
			if (count-pos >= pos-high) {
				pick = count;
				count--;
			} else {
				pick = high;
				high++;
			}
			best = childAt(pick);
			if (best == null) continue;
			if (!Util.checkCondition(best != toDiscard, 414)) continue;
			// stop is true only in the call with no toDiscard; it spares each picked child, though
			// not that child's descendants.
			if ((value = best.measure(forceExpand, valueTarget)) >= valueTarget) return value;
		}
	}

	private final int measure(boolean stop, int requested) {
		// Nodes not yet done give 0. Otherwise the first child reaching requested returns early,
		// and unless stop is set, an owner deeper than 2 is disposed and the free memory is
		// reported.
		if (state <= 1) return 0;
		int sum = 0;
		for (DocNode child=firstChild; child != null; child=child.nextSibling) {
			sum = child.measure(false, requested);
			if (sum >= requested) return sum;
		}
		if (stop) return sum;
		if (owner.depth > 2) {
			owner.dispose(false);
			FM.print("prn "+this);
			state = 0;
			sum = FM.getFreeMemory();
		}
		return sum;
	}

	public final String toString() {
		return "Doc"+owner+"UIL".charAt(state)+index;
	}
}
