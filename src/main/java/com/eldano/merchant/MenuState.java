package com.eldano.merchant;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * List of the menu items. 
 * 
 */
public enum MenuState
{
    /**
     * Numbers must stay unique, because the lookup keeps only the last constant stored for a
     * number.
     */
    Unknown (0),
    /** The account information. */                      UserAccount (1),
    /** The business information. */                     Business    (2),
    /** The calendar display. */                         Calendar    (3),
    /** The merchant personnel. */                       Personnel   (4),
    /** The merchant clients. */                         Clients     (5),
    /** The merchant services. */                        Services    (6),
    /** The help feature. */                             Help        (7),
    /** The alerts feature. */                           Alerts      (8),
    /** The personnel of the current business. */        CurrentPersonnel (9),
    /** The camera activity. */                          Camera  (10),
    ;

    /* Constants */
    private static final SparseArray<MenuState> lookup = new SparseArray<MenuState>();
    
    /* Fields */
    private int value;

    
    /* Constructor */
    private MenuState(int value)
    {
        this.value = value;
    }
    
    /* Methods */
    /**
     * Returns the value of the enum.
     * @return  the value of the enum.
     */
    public int getValue()
    {
        return this.value;
    }
    
    /** 
     * Returns a MenuState from its value 
     * @param   idx the integer that represents the MenuState
     * @return  the MenuState associated to idx.
     */
    public static MenuState fromInteger(int idx) 
    {
        // Only 0 to 10 are accepted, so any negative value returns null here.
        return ((idx < MenuState.Unknown.getValue()) || (idx > MenuState.Camera.getValue())) ? null : lookup.get(idx);
    }
    
    /** 
     * Returns a MenuState from its value 
     * @param   idx     The string that represents the MenuState
     * @return          the MenuState associated to idx.
     */
    public static MenuState fromString(String idx) 
    {
        int convertedIdx ;

        try {
            // Null, blank or non-numeric text such as " 3" throws, and the method then returns
            // Unknown.
            convertedIdx = Integer.valueOf(idx) ;
        }
        catch (Exception e) { // Discard the exception, return default value.
            return MenuState.Unknown ;
        }
        
        // A number with no constant, for example "42", gives null rather than Unknown.
        return lookup.get(convertedIdx);
    }
 
    // Generate a lookup to retrieve the enum fast
    static 
    {
        for (MenuState e : EnumSet.allOf(MenuState.class))
        {
            // Runs after every constant has been built, so all of them are in the lookup before
            // any call.
            lookup.put(e.getValue(), e);
        }
    }
} ;
