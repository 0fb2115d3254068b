package com.beldalor.tubio;

import java.util.Comparator;
import java.util.Map;

public final class EntryComparator
    implements Comparator
{

    /**
     * Casts both arguments to Map.Entry and defers to EntrySorter.compareEntries.
     */
    @Override
    public final int compare(Object left, Object right)
    {
        return BrowserActivity.EntrySorter.compareEntries((Map.Entry)left, (Map.Entry)right);
    }
}
