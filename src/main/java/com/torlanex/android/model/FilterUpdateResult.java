package com.torlanex.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a filters update check did: the filters it downloaded anew and those it could not.
 */
public class FilterUpdateResult {

    /** Ids of the filters whose rules were downloaded anew. */
    public final List<Integer> updatedFilterIds = new ArrayList<>();

    /** Ids of the filters whose download or compilation failed. */
    public final List<Integer> failedFilterIds = new ArrayList<>();

    /** False when the check was skipped because the last one was too recent. */
    public boolean checked;
}
