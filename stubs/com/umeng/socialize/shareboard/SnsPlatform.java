// Stand-in for the Umeng share SDK (share service not available here): an entry of the share board.
package com.umeng.socialize.shareboard;

public class SnsPlatform {
}
