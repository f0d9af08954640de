/*
 * Holds the algorithm IDs common to every list passed in. The first addPreferences call sets the
 * set, and each later call keeps only the IDs also in the new list.
 */
package org.lorrivo.openpgp.tool.util;

import java.util.HashSet;
import java.util.Set;

public class Preferences
{
    private Set    preferred = new HashSet();
    /**
     * Keeps the first call from being intersected with the empty initial set.
     */
    private boolean notSet = true;

    public void addPreferences(
        int[]    preferredAlgorithms)
    {
        Set   prefs = new HashSet();

        for (int i = 0; i != preferredAlgorithms.length; i++)
        {
            prefs.add(new Integer(preferredAlgorithms[i]));
        }

        if (this.notSet)
        {
            this.preferred = prefs;
            this.notSet = false;
        }
        else
        {
            // For example, {1,2,3} followed by {2,3,4} leaves {2,3}.
            this.preferred.retainAll(prefs);
        }
    }

    /**
     * Also true before any preferences have been added.
     */
    public boolean isEmpty()
    {
        return preferred.isEmpty();
    }

    public boolean contains(
        int    algorithm)
    {
        return preferred.contains(new Integer(algorithm));
    }
}
