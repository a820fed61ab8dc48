/*
 * Node of an LruCache list, which keeps its owning cache in mgr and unlinks or evicts itself while
 * keeping the cache's head and cacheSize up to date. Subclasses supply release to free their data.
 */
package unnamed;

public abstract class CacheEntry {
	public CacheEntry next;  // Next item in linked list
	public LruCache mgr;    // Owning cache
	public String id;          // URL or unique ID

	/** Delete resources of this entry */
	public abstract void release();

	/** Remove this entry from the cache and release it */
	public final void remove(){
		// Moved to the front first, so the entry can be unlinked by advancing head.
		moveToFront();
		mgr.head=next;
		next=null;
		release();
		mgr.cacheSize--;
	}

	/** Detach and release the next entry; returns it */
	public final CacheEntry evictNext(){
		CacheEntry evicted=next;
		if(evicted!=null){
			next=null;
			evicted.release();
			mgr.cacheSize--;
		}		
		return evicted;
	}

	// Assumes this entry is in the cache
	public final void moveToFront(){
		if(mgr.head==this) return;
		CacheEntry pr=null,it;
		for(it=mgr.head; it!=null && it!=this; it=it.next) pr=it;
		Util.checkCondition(it==this && pr!=null, 410);
		// The predecessor skips this entry before it is relinked at the head.
		pr.next=next;
		next=mgr.head;
		mgr.head=this;
	}
}
