/*
 * Holds CacheEntry items in a singly linked list whose head is the most recently added or found
 * entry. find moves a hit to the front, add pushes to the front, and going over maxSize cuts the
 * list back to lowWater entries. getMaxSize also shrinks the limit step by step toward three
 * fifths of the starting size.
 */
package unnamed;

import survol.FM.FM;

// Size-limited LRU list of CacheEntry items; the most recently used is at the head.
public class LruCache {
	public int lowWater; // Entries kept when evicting
	public int maxSize; // Max entries
	public int initialSize; // Initial max size
	public int cacheSize=0; // Current size
	public String name;
	public CacheEntry head; // Front of list, where new entries are added
	public final String toString(){ return name; }

	public LruCache(int stdSize,String tag){
		name="CR-"+tag+".";
		initialSize=stdSize;
		setMaxSize(stdSize);
	}


	// Keeps the first lowWater entries and evicts the rest.
	private final void evictOldest(){
		// Walks to the lowWater-th entry, then each evictNext detaches and releases the following
		// one and continues from it; for example, maxSize 20 keeps 15. lowWater must be at least
		// 1.
		int newSize=lowWater;
		CacheEntry el=head;
		while(--newSize>0) el=el.next;
		while(null!=(el=el.evictNext())){
		}
	}

	public final CacheEntry find(String url){
		CacheEntry el=head;
		while(el!=null){
			if(url.equals(el.id)) break;
			el=el.next;
		}
		if(el!=null) el.moveToFront();   // Move on access to delay eviction
		return el;
	}

	/**
	 * Duplicate ids are not checked.
	 */
	public final void add(CacheEntry entry){
		entry.mgr=this;
		entry.next=head;
		head=entry;
		if(++cacheSize>maxSize) evictOldest();
	}

	private final void setMaxSize(int sz){
		FM.print(name+"setmax="+sz);
		// lowWater is three quarters of the limit, for example 15 for 20.
		maxSize=sz; lowWater=sz*3/4;
	}

	// Each call shrinks the limit while it is above 3/5 of the initial size.
	public final int getMaxSize(){
		// For a starting size of 20 the limit goes 20, 16, 13, 10 over successive calls, then
		// stays at 10, which is not above 12.
		if(maxSize>initialSize*3/5) shrink();
		return maxSize;
	}

	private final void shrink(){
		setMaxSize(maxSize*5/6);
		if(cacheSize>maxSize) evictOldest();
	}


}
