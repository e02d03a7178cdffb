/*
 * Orders ItunesUrl items by their new-item count.
 */
package com.melvenia.tunesparser2;

import java.util.Comparator;

public class NewItemCountComparator implements Comparator<ItunesUrl> {
	
	// sorts by new item count, highest first
	@Override
	public int compare(ItunesUrl iu1, ItunesUrl iu2) {
		int iu1NewItemCount = iu1.getNewItemCount();
		int iu2NewItemCount = iu2.getNewItemCount();
		
		// Uses comparisons instead of subtraction, so extreme counts cannot overflow. Equal counts
		// return 0.
		if(iu1NewItemCount < iu2NewItemCount)
			return 1;
		if(iu1NewItemCount > iu2NewItemCount)
			return -1;
		
		return 0;
	}
	
}
