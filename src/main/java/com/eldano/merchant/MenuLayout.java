package com.eldano.merchant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldano.model.AccountType;

/* Layout containing the menu items.
 * 
 */
public class MenuLayout extends LinearLayout {
    /* Widgets */
    private TextView      alertCounterView ;

    private ImageView     gearAccount      ;
    private ImageView     gearAlerts       ;
    private ImageView     gearAssistant    ;
    private ImageView     gearBusiness     ;
    private ImageView     gearCalendar     ;
    private ImageView     gearClients      ;
    private ImageView     gearPersonnel    ;
    private ImageView     gearServices     ;

    private LinearLayout  itemAccount      ;
    private LinearLayout  itemAlerts       ;
    private LinearLayout  itemAssistant    ;
    private LinearLayout  itemBusiness     ;
    private LinearLayout  itemCalendar     ;
    private LinearLayout  itemClients      ;
    private LinearLayout  itemPersonnel    ;
    private LinearLayout  itemServices     ;
    
    private LinearLayout  itemSelected     ;
    
    private LinearLayout  dividerPersonnel ;
    
    /* Fields */
    private AccountType      accountType  ;
    private MenuState        menuState    ;
    private MenuItemSelectedListener menuListener ;
    private MenuEventListener        layoutListener ;

    /** 
     * Simple constructor to use when creating a view from code. 
     * @param context the current context the view is running in. 
     */ 
    public MenuLayout(Context context) { 
        super(context, null);
        createLayout() ;
    }

    /** 
     * Constructor that is called when inflating a view from XML. 
     * @param context the current context the view is running in.
     * @param attrs   the attributes set in the .xml
     */ 
    public MenuLayout(Context context, AttributeSet attrs) { 
        super(context, attrs);
        createLayout() ;
    }

    /** 
     * Constructor that is called when inflating a view from XML. 
     * @param context      the current context the view is running in.
     * @param attrs        the attributes set in the .xml
     * @param defStyleAttr The default style to apply to this view
     */ 
    public MenuLayout(Context context, AttributeSet attrs, int defStyleAttr) { 
        super(context, attrs, defStyleAttr);
        createLayout() ;
    }

    
    /* Methods */

    private void createLayout() {
        // Initialize the data
        this.accountType = AccountType.Business ;
    }
    
    /**
     * Initializes the component and sets the listener for the gear icon.
     *  
     * @param gearListener the parent's activity listener for the gear icon.
     */
    public void init(View.OnClickListener gearListener) {
        // Set the default state to Calendar.
        this.menuState = MenuState.Calendar ;
        this.menuListener = new MenuItemSelectedListener() ;
        
        // Retrieve the items and initialize them.
        this.itemAccount = (LinearLayout) this.findViewById(R.id.item_account) ;
        // Each menu item reports its own selection through the shared listener, which reads the
        // item's tag to find the new state.
        this.itemAccount.setOnClickListener(this.menuListener) ;
        this.gearAccount = (ImageView) this.findViewById(R.id.item_account_settings) ;
        // Every gear icon gets the same listener from the parent, so that listener has to tell the
        // icons apart by the clicked view.
        this.gearAccount.setOnClickListener(gearListener) ;

        this.itemBusiness = (LinearLayout) this.findViewById(R.id.item_business) ;
        this.itemBusiness.setOnClickListener(this.menuListener) ;
        
        this.gearBusiness = (ImageView) this.findViewById(R.id.item_business_settings) ;
        this.gearBusiness.setOnClickListener(gearListener) ;

        this.itemCalendar = (LinearLayout) this.findViewById(R.id.item_calendar) ;
        this.itemCalendar.setOnClickListener(this.menuListener) ;
        this.gearCalendar = (ImageView) this.findViewById(R.id.item_calendar_settings) ;
        this.gearCalendar.setOnClickListener(gearListener) ;

        this.dividerPersonnel = (LinearLayout) this.findViewById(R.id.divider_calendar_personnel) ;  
        this.itemPersonnel = (LinearLayout) this.findViewById(R.id.item_personnel) ;
        // The account type is read only here, so setAccountType must be called before init to
        // change what is shown. If it isn't, the Business default from createLayout applies and
        // the personnel entry is visible.
        if (this.accountType == AccountType.Business) {
            this.dividerPersonnel.setVisibility(View.VISIBLE) ;
            this.itemPersonnel.setVisibility(View.VISIBLE) ;
            this.itemPersonnel.setOnClickListener(this.menuListener) ;
        }
        else { // Other account types
            this.dividerPersonnel.setVisibility(View.GONE) ;
            this.itemPersonnel.setVisibility(View.GONE) ;
            // A hidden personnel item gets no menu listener, so it cannot change the menu state.
            this.itemPersonnel.setOnClickListener(null) ;
        }
        this.gearPersonnel = (ImageView) this.findViewById(R.id.item_personnel_settings) ;
        // The personnel gear is wired whatever the account type, even when its item is hidden.
        this.gearPersonnel.setOnClickListener(gearListener) ;

        this.itemClients = (LinearLayout) this.findViewById(R.id.item_clients) ;
        this.itemClients.setOnClickListener(this.menuListener) ;
        this.gearClients = (ImageView) this.findViewById(R.id.item_clients_settings) ;
        this.gearClients.setOnClickListener(gearListener) ;

        this.itemServices = (LinearLayout) this.findViewById(R.id.item_services) ;
        this.itemServices.setOnClickListener(this.menuListener) ;
        this.gearServices = (ImageView) this.findViewById(R.id.item_services_settings) ;
        this.gearServices.setOnClickListener(gearListener) ;

        this.itemAssistant = (LinearLayout) this.findViewById(R.id.item_assistant) ;
        this.itemAssistant.setOnClickListener(this.menuListener) ;
        this.gearAssistant = (ImageView) this.findViewById(R.id.item_assistant_settings) ;
        this.gearAssistant.setOnClickListener(gearListener) ;

        this.itemAlerts = (LinearLayout) this.findViewById(R.id.item_alerts) ;
        this.itemAlerts.setOnClickListener(this.menuListener) ;
        this.gearAlerts = (ImageView) this.findViewById(R.id.item_alerts_settings) ;
        this.gearAlerts.setOnClickListener(gearListener) ;
        // The counter is looked up inside the alerts item, not in the whole layout.
        this.alertCounterView = (TextView) this.itemAlerts.findViewById(R.id.item_alert_counter) ;
        
        // The counter starts at "0" on every init, before any setAlertCounter call.
        this.alertCounterView.setText("0") ;
    }
    
    /**
     * Sets the value of the alert counter.
     * @param alertCount the value of the alert counter to display.
     */
    public void setAlertCounter(int alertCount) {
        this.alertCounterView.setText(Integer.toString(alertCount)) ;
    }
    
    /**
     * Sets the account type. The Staff type is ignored.
     * @param type the account type.
     */
    public void setAccountType(AccountType type) {
        // Staff is dropped and the previous type stays in place. With no earlier call, that is the
        // Business default.
        if (type == AccountType.Staff) return ;
        this.accountType = type ;
    }
    
    /**
     * Returns the state of the menu.
     * @return the state of the menu.
     */
    public MenuState getState() {
        return this.menuState ;
    }

    /**
     * Sets the current state and the selected item.
     * @param state the state of the menu.
     */
    public void setState(MenuState state) {
        // The state is stored even when no item matches, and the listener is not notified here.
        // Only a user click notifies.
        this.menuState = state ;
        
        switch(this.menuState) {
            case UserAccount:
                this.setSelectedItem(this.itemAccount) ;
                break ;
                
            case Business:
                this.setSelectedItem(this.itemBusiness) ;
                break ;
                
            case Calendar:
                this.setSelectedItem(this.itemCalendar) ;
                break ;
                
            case Personnel:
                // A professional account has no personnel entry of its own, so Personnel
                // highlights the account item. Every other type highlights the personnel item.
                if (this.accountType == AccountType.Professional) { // For the professional account => itemAccount selected
                    this.setSelectedItem(this.itemAccount) ;
                }
                else { // Business account
                    this.setSelectedItem(this.itemPersonnel) ;
                }
                break ;
                
            case Clients:
                this.setSelectedItem(this.itemClients) ;
                break ;
                
            case Services:
                this.setSelectedItem(this.itemServices) ;
                break ;
                
            case Help:
                this.setSelectedItem(this.itemAssistant) ;
                break ;
                
            case Alerts:
                this.setSelectedItem(this.itemAlerts) ;
                break ;
                
            // Unknown, CurrentPersonnel and Camera keep the current highlight while still
            // replacing the stored state.
            default:
                break ;
        }
    }
    
    /**
     * Registers an object to listen to this layout.
     * @param listener the object listening for the layout's events.
     */
    public void setEventListener(MenuEventListener listener) {
        this.layoutListener = listener ;
    }
    
    /**
     * Notifies the listener that a menu item has been selected.
     */
    public void notifyListener() {
        if (this.layoutListener != null) {
            // The reported state can be Unknown or null when the clicked item's tag is not a known
            // value.
            this.layoutListener.onMenuEventPressed(this.menuState) ;
        }
    }
    
    /**
     * Sets the provided View as being selected.
     * @param view the view to select.
     */
    private void setSelectedItem(View view) {
        // The current item is null until the first selection, so nothing is unselected on the
        // first call.
        if (this.itemSelected != null) { // => Unselect the current item
            this.itemSelected.setBackgroundResource(R.drawable.menu_item_unselected);
        }
        
        // The view must be one of the LinearLayout items found by init. A null item, as before
        // init or after destroy, fails at the next line.
        this.itemSelected = (LinearLayout) view ;       // Select the provided item
        this.itemSelected.setBackgroundResource(R.drawable.menu_item_selected);
    }

    /**
     * Clean up the object and prepare for destruction.
     */
    public void destroy() {
        // After this call, setState and clicks fail until init is run again.
        this.menuState    = null ;
        this.itemSelected = null ;
        this.itemAccount  = null ;
        this.gearAccount  = null ;
        this.itemBusiness = null ;
        this.itemCalendar = null ;
        this.itemPersonnel= null ;
        this.itemClients  = null ;
        this.itemServices = null ;
        this.itemAssistant = null ;
        this.itemAlerts   = null ;
        this.layoutListener = null ;
        this.menuListener = null ;
    }
    
    /* Inner objects */
    
    /**
     * Click receiver for the menu items. 
     */
    private class MenuItemSelectedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The item is highlighted before its tag is parsed, so it stays highlighted even if
            // the tag maps to no state.
            setSelectedItem(view) ; // Highlight the selected item.

            // Detect the selected item and update the current state.
            String tag = view.getTag().toString() ;
            menuState = MenuState.fromString(tag) ;
            
            // Notify the listener of the new state.
            notifyListener() ;
        }
    }
}
