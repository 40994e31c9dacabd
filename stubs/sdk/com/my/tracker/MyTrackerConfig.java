/*
 * Stand-in for the MyTracker SDK (com.my.tracker), which no registry here serves. AdMyTracker
 * only fetches it. See README.
 */
package com.my.tracker;

public final class MyTrackerConfig {
}
