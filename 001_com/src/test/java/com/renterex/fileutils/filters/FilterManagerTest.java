package com.renterex.fileutils.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renterex.shared.Files;

import org.junit.Test;

public class FilterManagerTest {

    @Test
    public void filterSavedAsTheFilterDialogDoesIsReadBackAtTheNextStart() throws Exception {
        Files.getFile(Files.FILTERS_FILE).delete();

        // first start: the default filters are created and saved
        FilterManagerLocal fm = FilterManager.createLocal();
        assertTrue(Files.getFile(Files.FILTERS_FILE).exists());
        assertNotNull(fm.getFilter("Graphics").getDefinition());

        // NewFilterDialog: add the filter, then save
        fm.getFilter("Holiday photos", "*.jpg;*.png");
        fm.save();

        FilterManagerLocal next = FilterManager.createLocal();
        assertEquals("*.jpg;*.png", next.getFilter("Holiday photos").getDefinition());
        assertTrue(next.containsFilterByName("Holiday photos", true));
    }
}
