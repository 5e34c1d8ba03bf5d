/*
 * Turns user-given IPv4 start/end pairs into the full list of addresses to scan, grouped into
 * blocks of at most 256. setSearchIpRange stores the pairs and marks the cache stale. The next
 * getUnicastBlockIpList call then puts each pair in order, merges overlapping pairs through
 * decideIpRange and checkIntersection, and enumerates each valid range with an octet carry. It
 * splits the addresses into UnicastIpBlock chunks and keeps them in cacheBlockIpList until the
 * pairs are set again. When scanSpecificRange is false, no addresses are produced.
 */
package com.selletra.mcu.core;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.conn.util.InetAddressUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup or injection a new instance, so each has its own pairs and
 * cache.
 */
@Scope("prototype")
@Component
public class NetworkDeviceExplorerRange {
	
	/**
	 * When false, getUnicastIpList returns an empty list whatever searchIpRange holds.
	 */
	private boolean scanSpecificRange;
	/**
	 * Each element is read as [start, end] and only its first two entries are used; the arrays are
	 * reordered in place during a rebuild.
	 */
	private ArrayList<String[]> searchIpRange;
	/**
	 * Dirty flag, set by setSearchIpRange and cleared once getUnicastBlockIpList has rebuilt
	 * cacheBlockIpList.
	 */
	private boolean rangeUpdate;
	
	/**
	 * The same list object is returned to every caller; a rebuild clears and refills it instead of
	 * replacing it.
	 */
	private ArrayList<UnicastIpBlock> cacheBlockIpList;
	/**
	 * Address count from the last rebuild; stays 0 until the first one.
	 */
	private int unicastIpListSize = 0;
	
	/**
	 * Positions of the four octets in a dot-split address string.
	 */
	private int CLASS_A_INDEX = 0;
	private int CLASS_B_INDEX = 1;
	private int CLASS_C_INDEX = 2;
	private int CLASS_D_INDEX = 3;
	
	public NetworkDeviceExplorerRange() {
		scanSpecificRange = false;
		searchIpRange = new ArrayList<String[]>();
		rangeUpdate = false;
		cacheBlockIpList = new ArrayList<UnicastIpBlock>();
	}
	
	public boolean isScanSpecificRange() {
		return scanSpecificRange;
	}
	
	private ArrayList<String> getUnicastIpList(){
		ArrayList<String> unicastIpList = new ArrayList<String>();
		
		if (isScanSpecificRange()) {
			ArrayList<String[]> searchIpRangeTemp = new ArrayList<String[]>();
			
			for (String[] temp: searchIpRange) {
				// Swaps start and end in the same array when they are backwards, so the merge and
				// the walk below can assume start ≤ end.
				temp = checkIpRangeOrder(temp);
				searchIpRangeTemp.add(temp);
			}           
			
			// The merged list can come back in a different order from the input, and addresses are
			// listed range by range in that order.
			ArrayList<String[]> uniqueIpRange = decideIpRange(searchIpRangeTemp);
			               
           for (String[] ipRange: uniqueIpRange) {
               // Pairs whose ends are not both IPv4 strings are skipped without error.
               if (checkIpValid(ipRange)) {
                   String[] searchStartingIp = ipRange[0].split("\\.");
                   String[] searchEndIp = ipRange[1].split("\\.");                        
                   int aClass = Integer.parseInt(searchStartingIp[0]);
                   int bClass = Integer.parseInt(searchStartingIp[1]);
                   int cClass = Integer.parseInt(searchStartingIp[2]);
                   int dClass = Integer.parseInt(searchStartingIp[3]);
                   int[] startingIps = {aClass, bClass, cClass, dClass};

                   aClass = Integer.parseInt(searchEndIp[0]);
                   bClass = Integer.parseInt(searchEndIp[1]);
                   cClass = Integer.parseInt(searchEndIp[2]);
                   dClass = Integer.parseInt(searchEndIp[3]);

                   int[] searchEndIps = {aClass, bClass, cClass, dClass};

                   // The walk stops only on exact equality with the end address, so it relies on
                   // the start not lying past the end.
                   while (true) {
                       unicastIpList.add(startingIps[0] + "." + startingIps[1] + "." + startingIps[2] + "." + startingIps[3]);
                       
                       if ((startingIps[0] == searchEndIps[0]) && (startingIps[1] == searchEndIps[1]) && (startingIps[2] == searchEndIps[2]) && (startingIps[3] == searchEndIps[3])) {
                           break;
                       }
                       
                       // Advances startingIps in place; the returned string is not needed here.
                       getNextIPV4Address(startingIps);
                   }                    
               }               
           }            	
		}
		
		return unicastIpList;
	}
	
	private ArrayList<String[]> decideIpRange(ArrayList<String[]> scanSpecificRangeCandidate) {
		ArrayList<String[]> uniqueIpRange = new ArrayList<String[]>();
		boolean isMatch = false;
		String[] ipCand1;
		
		// remove(i) takes the candidate out so it is not compared with itself. It is compared with
		// the candidates still in the list and with the unmatched ones before it, so both orders of
		// each pair are checked. A matched candidate is not put back, because checkIntersection has
		// already added the merged range or left the covering one in its list.
		for (int i = 0; i < scanSpecificRangeCandidate.size(); i++) {
			ipCand1 = scanSpecificRangeCandidate.remove(i);
			if (checkMatchCase(ipCand1, scanSpecificRangeCandidate) || checkMatchCase(ipCand1, uniqueIpRange)) {
				isMatch = true;
				break;
			} else {
				uniqueIpRange.add(ipCand1);
				// Cancels the loop increment so index 0 is taken again, since remove shifted the
				// next candidate there.
				i--;
			}
		}
		
		// Puts the unmatched candidates back after any range checkIntersection appended, so the
		// next pass sees the full set.
		for (String[] ipCandTemp: uniqueIpRange) {
			scanSpecificRangeCandidate.add(ipCandTemp);
		}
		
		// Each merge starts a fresh pass over the whole list; the call changes the same list, so
		// its return value is not needed.
		if (isMatch) {
			decideIpRange(scanSpecificRangeCandidate);
		}
		
		return scanSpecificRangeCandidate;
	}
	
	/**
	 * Delegates to checkIntersection, which may also remove from or add to the passed list.
	 */
	private boolean checkMatchCase(String[] ipCand1, ArrayList<String[]> scanSpecificRangeCandidate) {
		return checkIntersection(ipCand1, scanSpecificRangeCandidate);
	}
	
	/**
	 * Inclusive at both ends.
	 */
	private boolean isInRange(int start, int end, int value) {
		if ( value >= start && value <= end ) {
			return true;
		} 
		return false;
		 
	}

	// Returns true when ipCand1 has been merged into or is covered by another candidate range.
	private boolean checkIntersection(String[] ipCand1, ArrayList<String[]> scanSpecificRangeCandidate) {
		// newRange is filled and added at most once, since every path that adds it returns
		// straight after.
		String[] ipCand2, newRange = new String[2];
		String ipCand1Start = ipCand1[0];
		String ipCand1End = ipCand1[1];
		String[] ipCand1StartSplit = ipCand1Start.split("\\.");
		String[] ipCand1EndSplit = ipCand1End.split("\\.");
		
		// The list is changed only right before a return, so the iterator is never advanced after
		// a remove or add.
		for (Iterator<String[]> iter = scanSpecificRangeCandidate.iterator(); iter.hasNext(); ) {
			ipCand2 = iter.next();
			
			String ipCand2Start = ipCand2[0];
			String ipCand2End = ipCand2[1];
			String[] ipCand2StartSplit = ipCand2Start.split("\\.");
			String[] ipCand2EndSplit = ipCand2End.split("\\.");
			
			// Pairs are compared only when the first octets of both starts match and those of both
			// ends match, compared as strings; the same holds for the second octets below.
			if (ipCand1StartSplit[CLASS_A_INDEX].equalsIgnoreCase(ipCand2StartSplit[CLASS_A_INDEX]) && ipCand1EndSplit[CLASS_A_INDEX].equalsIgnoreCase(ipCand2EndSplit[CLASS_A_INDEX])) {
				if (ipCand1StartSplit[CLASS_B_INDEX].equalsIgnoreCase(ipCand2StartSplit[CLASS_B_INDEX]) && ipCand1EndSplit[CLASS_B_INDEX].equalsIgnoreCase(ipCand2EndSplit[CLASS_B_INDEX])) {
					// Entered only when cand2's start falls inside cand1's third-octet span; the
					// branches below then treat cand1 starting earlier, or both starting in the
					// same third octet.
					if (isInRange(Integer.valueOf(ipCand1StartSplit[CLASS_C_INDEX]), Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]), Integer.valueOf(ipCand2StartSplit[CLASS_C_INDEX]))) {
						// 在範圍內
						if (Integer.valueOf(ipCand1StartSplit[CLASS_C_INDEX]) < Integer.valueOf(ipCand2StartSplit[CLASS_C_INDEX]) && (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) > Integer.valueOf(ipCand2StartSplit[CLASS_C_INDEX])
							|| Integer.parseInt(ipCand1EndSplit[CLASS_C_INDEX]) == Integer.parseInt(ipCand2StartSplit[CLASS_C_INDEX]) && Integer.parseInt(ipCand1EndSplit[CLASS_D_INDEX]) >= Integer.parseInt(ipCand2StartSplit[CLASS_D_INDEX]))) {
							/**
							 * |<--cand1-->|<--cand2-->
							 */
							if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
								/**
								 * |<--cand1-->|<--cand2-->|<--target2-->
								 * 合併成cand1的開始、cand2的結尾
								 */
								newRange[0] = ipCand1Start;
								newRange[1] = ipCand2End;
								scanSpecificRangeCandidate.remove(ipCand2);
								scanSpecificRangeCandidate.add(newRange);
								return true;
							} else if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
								/**
								 * |<--cand2-->|<--cand1-->|<--target1-->
								 * 刪除cand2
								 */
								scanSpecificRangeCandidate.remove(ipCand2);
								// Returning false leaves cand1 unmatched, so decideIpRange keeps
								// it as the covering range while cand2 has already been dropped
								// from the list.
								return false;
							} else if (Integer.parseInt(ipCand1EndSplit[CLASS_C_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_C_INDEX])) {
								// The ends share the third octet, so their fourth octets decide
								// between merging and dropping cand2.
								if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
									/**
									 * |<--cand1-->|<--cand2-->|<--target2-->
									 * 合併成cand1的開始、cand2的結尾
									 */
									newRange[0] = ipCand1Start;
									newRange[1] = ipCand2End;
									scanSpecificRangeCandidate.remove(ipCand2);
									scanSpecificRangeCandidate.add(newRange);
									return true;
								} else if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
									/**
									 * |<--cand2-->|<--cand1-->|<--target1-->
									 * 刪除cand2
									 */
									scanSpecificRangeCandidate.remove(ipCand2);
									return false;
								} else if (Integer.parseInt(ipCand1EndSplit[CLASS_D_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_D_INDEX])) {
									/**
									 * 刪除cand2
									 */
									scanSpecificRangeCandidate.remove(ipCand2);
									// Identical ends: cand2 is removed and cand1 survives as the
									// single copy.
									return false;
								}
							}
							
						} else if (Integer.valueOf(ipCand1StartSplit[CLASS_C_INDEX]) > Integer.valueOf(ipCand2StartSplit[CLASS_C_INDEX]) && Integer.valueOf(ipCand1StartSplit[CLASS_C_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
							if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
								/**
								 * |<--cand2-->|<--cand1-->|<--target1-->
								 * 合併成cand2的開始、cand1的結尾
								 */
								newRange[0] = ipCand2Start;
								newRange[1] = ipCand1End;
								scanSpecificRangeCandidate.remove(ipCand2);
								scanSpecificRangeCandidate.add(newRange);
								return true;
							} else if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
								/**
								 * |<--cand1-->|<--cand2-->|<--target2-->
								 * 刪除cand1
								 */
								return true;
							} else if (Integer.parseInt(ipCand1EndSplit[CLASS_C_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_C_INDEX])) {
								if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
									/**
									 * |<--cand2-->|<--cand1-->|<--target1-->
									 * 合併成cand2的開始、cand1的結尾
									 */
									newRange[0] = ipCand2Start;
									newRange[1] = ipCand1End;
									scanSpecificRangeCandidate.remove(ipCand2);
									scanSpecificRangeCandidate.add(newRange);
									return true;
								} else if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
									/**
									 * |<--cand1-->|<--cand2-->|<--target2-->
									 * 刪除cand1
									 */
									return true;
								} else if (Integer.parseInt(ipCand1EndSplit[CLASS_C_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_C_INDEX])) {
									/**
									 * 刪除cand2
									 */
									scanSpecificRangeCandidate.remove(ipCand2);
									return false;
								}
							} 
							
						} else if (Integer.parseInt(ipCand1StartSplit[CLASS_C_INDEX]) == Integer.parseInt(ipCand2StartSplit[CLASS_C_INDEX])) {
							// cand1 begins earlier: the pair merges to cand2's end when cand2
							// reaches further, otherwise cand2 is dropped.
							if (Integer.valueOf(ipCand1StartSplit[CLASS_D_INDEX]) < Integer.valueOf(ipCand2StartSplit[CLASS_D_INDEX])) {
								if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
									/**
									 * |<--cand1-->|<--cand2-->|<--target2-->
									 * 合併成cand1的開始、cand2的結尾
									 */
									newRange[0] = ipCand1Start;
									newRange[1] = ipCand2End;
									scanSpecificRangeCandidate.remove(ipCand2);
									scanSpecificRangeCandidate.add(newRange);
									return true;
								} else if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
									/**
									 * |<--cand2-->|<--cand1-->|<--target1-->
									 * 刪除cand2
									 */
									scanSpecificRangeCandidate.remove(ipCand2);
									return false;
								} else if (Integer.parseInt(ipCand1EndSplit[CLASS_C_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_C_INDEX])) {
									if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
										/**
										 * |<--cand1-->|<--cand2-->|<--target2-->
										 * 合併成cand1的開始、cand2的結尾
										 */
										newRange[0] = ipCand1Start;
										newRange[1] = ipCand2End;
										scanSpecificRangeCandidate.remove(ipCand2);
										scanSpecificRangeCandidate.add(newRange);
										return true;
										
									} else if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
										/**
										 * |<--cand2-->|<--cand1-->|<--target1-->
										 * 刪除cand2
										 */
										scanSpecificRangeCandidate.remove(ipCand2);
										return false;
									} else if (Integer.parseInt(ipCand1EndSplit[CLASS_D_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_D_INDEX])) {
										/**
										 * 刪除cand2
										 */
										scanSpecificRangeCandidate.remove(ipCand2);
										return false;
									}	
								} 
								
							} else if (Integer.valueOf(ipCand1StartSplit[CLASS_D_INDEX]) > Integer.valueOf(ipCand2StartSplit[CLASS_D_INDEX])) {
								if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
									/**
									 * |<--cand1-->|<--cand2-->|<--target2-->
									 * 刪除cand1
									 */
									return true;
								} else if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
									 /**
									 * |<--cand2-->|<--cand1-->|<--target1-->
									 * 合併成cand2的開始、cand1的結尾
									 */
									newRange[0] = ipCand2Start;
									newRange[1] = ipCand1End;
									scanSpecificRangeCandidate.remove(ipCand2);
									scanSpecificRangeCandidate.add(newRange);
									return true;
								} else if (Integer.parseInt(ipCand1EndSplit[CLASS_C_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_C_INDEX])) {
									if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
										/**
										 * |<--cand1-->|<--cand2-->|<--target2-->
										 * 刪除cand1
										 */
										return true;
									} else if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
										/**
										 * |<--cand2-->|<--cand1-->|<--target1-->
										 * 合併成cand2的開始、cand1的結尾
										 */
										newRange[0] = ipCand2Start;
										newRange[1] = ipCand1End;
										scanSpecificRangeCandidate.remove(ipCand2);
										scanSpecificRangeCandidate.add(newRange);
										return true;
									} else if (Integer.parseInt(ipCand1EndSplit[CLASS_D_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_D_INDEX])) {
										/**
										 * 刪除cand1
										 */
										return true;
									}
								}
								
							} else if (Integer.parseInt(ipCand1StartSplit[CLASS_D_INDEX]) == Integer.parseInt(ipCand2StartSplit[CLASS_D_INDEX])) {
								if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
									/**
									 * |<--cand1-->|<--cand2-->|<--target2-->
									 * 刪除cand1
									 */
									return true;
								} else if (Integer.valueOf(ipCand1EndSplit[CLASS_C_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_C_INDEX])) {
									/**
									 * |<--cand2-->|<--cand1-->|<--target1-->
									 * 合併成cand2的開始、cand1的結尾
									 */
									newRange[0] = ipCand2Start;
									newRange[1] = ipCand1End;
									scanSpecificRangeCandidate.remove(ipCand2);
									scanSpecificRangeCandidate.add(newRange);
									return true;
								} else if (Integer.parseInt(ipCand1EndSplit[CLASS_C_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_C_INDEX])) {
									if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) < Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
										/**
										 * |<--cand1-->|<--cand2-->|<--target2-->
										 * 刪除cand1
										 */
										return true;
									} else if (Integer.valueOf(ipCand1EndSplit[CLASS_D_INDEX]) > Integer.valueOf(ipCand2EndSplit[CLASS_D_INDEX])) {
										/**
										 * |<--cand2-->|<--cand1-->|<--target1-->
										 * 合併成cand2的開始、cand1的結尾
										 */
										newRange[0] = ipCand2Start;
										newRange[1] = ipCand1End;
										scanSpecificRangeCandidate.remove(ipCand2);
										scanSpecificRangeCandidate.add(newRange);
										return true;
									} else if (Integer.parseInt(ipCand1EndSplit[CLASS_D_INDEX]) == Integer.parseInt(ipCand2EndSplit[CLASS_D_INDEX])) {
										/**
										 * 刪除cand1
										 */
										return true;
									}
								}
								
							}
						}
					}					
				}
			}			
		}	
		// No candidate in the list matched cand1 under the rules above, or the list was empty.
		return false;
	}

	/**
	 * Counts blocks, so this is true only above 20 × 256 = 5120 addresses; calling it also runs
	 * any pending rebuild.
	 */
	public boolean isScanBlockLarge() {
		if (getUnicastBlockIpList().size() > 20) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Rebuilds only when rangeUpdate is set and otherwise returns the cached blocks; synchronized
	 * so one caller at a time runs the rebuild and refill.
	 */
	public synchronized ArrayList<UnicastIpBlock> getUnicastBlockIpList() {
		if (rangeUpdate) {
			ArrayList<UnicastIpBlock> blockIpList = new ArrayList<UnicastIpBlock>();
			ArrayList<String> unicastIpList = getUnicastIpList();
			unicastIpListSize = unicastIpList.size();
			UnicastIpBlock block = null;
			
			// An empty address list, as when scanSpecificRange is false, yields no blocks instead
			// of one empty block.
			if (unicastIpList.size() != 0) {
				block = new UnicastIpBlock();
				blockIpList.add(block);
				
				for (String ip: unicastIpList) {
					// Blocks fill in order, and a full block rejects the address, which then opens
					// the next block, so 600 addresses give blocks of 256, 256 and 88.
					if (block.addIpList(ip)) {
						continue;
					} else {
						block = new UnicastIpBlock();
						block.addIpList(ip);
						blockIpList.add(block);
					}
				}
			}
			
			// Refilled in place so lists already handed out see the new contents.
			cacheBlockIpList.clear();
			cacheBlockIpList.addAll(blockIpList);
			rangeUpdate = false;
		}
		return cacheBlockIpList;
	}
	
	/**
	 * Requires at least two entries, both non-null, non-empty and accepted by
	 * InetAddressUtils.isIPv4Address.
	 */
	private boolean checkIpValid(String[] ipRange) {
		if (ipRange.length >= 2) {
			String searchStartingIp = ipRange[0];
			String searchEndingIp = ipRange[1];
			
			if ((searchStartingIp != null && (!searchStartingIp.isEmpty())) && (searchEndingIp != null && (!searchEndingIp.isEmpty()))) {
				boolean startingIpValid = InetAddressUtils.isIPv4Address(searchStartingIp);
				boolean EndingIpValid = InetAddressUtils.isIPv4Address(searchEndingIp);  
				
		        if (startingIpValid && EndingIpValid) {
		       	 	return true;
		        }
			}
		
		}
		return false;
	}
	
	/**
	 * Increments the last octet with carry, changing the array in place; the string is the new
	 * address.
	 */
	private String getNextIPV4Address(int[] searchStartingIp) {
        return increaseClassDigit(searchStartingIp, 3);
    }
	
	private String increaseClassDigit(int[] ips, int index) {
		int classDigit = ips[index];
		
		classDigit++;
		ips[index] = classDigit;
		
		
		if (index != 0 && classDigit > 255) {
			ips[index] = 0;
			return increaseClassDigit(ips, index-1);
			
		} else {
			return ips[0] + "." + ips[1] + "." + ips[2] + "." + ips[3];
		}
		
	}
	
	/**
	 * Compares both ends as numbers and swaps them in the same array when backwards, so the
	 * caller's searchIpRange entries change too. An end ipToNumeric cannot parse counts as 0.
	 */
	private String[] checkIpRangeOrder(String[] ipRange) {
		if (ipRange.length >= 2) {
			String searchStartingIp = ipRange[0];
			String searchEndingIp = ipRange[1];
			long startingNumeric = ipToNumeric(searchStartingIp);
			long endingNumeric = ipToNumeric(searchEndingIp);
			
			if (startingNumeric <= endingNumeric) {
				return ipRange;
			} else {
				ipRange[0] = searchEndingIp;
				ipRange[1] = searchStartingIp;
				return ipRange;
			}		
		}
		
		return ipRange;
	}
	
	private long ipToNumeric(String ip) {
        long number = 0;
        String[] nums = ip.split("\\.");

        if (nums.length < 4 || !InetAddressUtils.isIPv4Address(ip)) {
            return 0;
        }

        number = Long.parseLong(nums[0]) << 24 | Long.parseLong(nums[1]) << 16 | Long.parseLong(nums[2]) << 8 | Long.parseLong(nums[3]);

        return number;
    }
	
	/**
	 * Reflects the last rebuild only, so it is current only after getUnicastBlockIpList has run
	 * since the last setSearchIpRange.
	 */
	public int getIpListSize() {
		return unicastIpListSize;
	}

	/**
	 * Does not mark the cache stale, so a change takes effect only at a rebuild started after
	 * setSearchIpRange.
	 */
	public void setScanSpecificRange(boolean scanSpecificRange) {
		this.scanSpecificRange = scanSpecificRange;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, and marks the cache stale so the next
	 * getUnicastBlockIpList call rebuilds.
	 */
	public void setSearchIpRange(ArrayList<String[]> searchIpRange) {
		
		rangeUpdate = true;
		
		this.searchIpRange = searchIpRange;
	}
	
	/**
	 * Holds up to MAX_SIZE addresses in insertion order; as an inner class, each instance belongs
	 * to an enclosing NetworkDeviceExplorerRange.
	 */
	public class UnicastIpBlock {
		final ArrayList<String> ipList;
		final int MAX_SIZE = 256;
		
		public UnicastIpBlock() {
			ipList = new ArrayList<String>();
		}
		
		public ArrayList<String> getIpList() {
			return ipList;
		}
		
		/**
		 * Returns false without adding once 256 addresses are held, which tells the caller to
		 * start a new block.
		 */
		public boolean addIpList(String ip) {
			if (ipList.size() < MAX_SIZE) {
				ipList.add(ip);
				return true;
			} else {
				return false;
			}
		}
	}
	
}
