/*
 * Event listener whose single callback receives a SortEvent carrying a table sort instruction.
 */
package com.renterex.event;

import java.util.EventListener;

public interface SortListener extends EventListener{
    
    public void tableSortInstruction( SortEvent e );
    
}
