package com.obmevel.util.history;

/**
 * This interface defines an entity that can be a source for JxTask tasks.
 */
public interface HistoryTaskSource {

}
