/*
 * An abstract FrameLayout base for one tappable option; a subclass supplies the child view
 * (createView), fills it (applyData) and animates selection changes (animateSelection).
 * Construction inflates the child, registers the view as its own click listener and, when XML
 * attributes are present, reads the initial text, icon, colour, max length, tag and checked state.
 * A click toggles the state, then tells the SelectorGroup, which deselects the others, and then
 * the SelectorListener. Equality and hash are keyed on the viewTag string, so a group keeps at
 * most one selector per tag.
 */
package com.galdeza.theater.view.radioview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galdeza.theater.R;

public abstract class Selector extends FrameLayout implements View.OnClickListener {

    private int imageResId;

    private int maxLength;

    private String viewTag;

    private int textColor;
    /**
     * Set only by bindData; XML-declared values go straight to applyData and are not stored here.
     */
    public String price;

    private boolean initialSelected;

    public String label;

    private SelectorGroup group;

    private SelectorListener listener;


    public Selector(Context context) {
        super(context);
        init(context, null);
    }

    public Selector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Selector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Runs inside every constructor, so createView and applyData are called on a subclass before
     * that subclass's constructor body runs. Selection state from XML is applied only when attrs
     * is non-null.
     */
    private void init(Context context, AttributeSet attrs) {

        addView(createView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setOnClickListener(this);

        if (attrs != null) {

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Selector);

            String price = a.getString(R.styleable.Selector_sel_money);

            String time = a.getString(R.styleable.Selector_sel_time);

            String number = a.getString(R.styleable.Selector_sel_number);

            imageResId = a.getResourceId(R.styleable.Selector_sel_icon, 0);

            // If the attribute is absent, the colour falls back to an opaque dark grey and the max
            // length to 15.
            textColor = a.getColor(R.styleable.Selector_sel_textColor, Color.parseColor("#FF222222"));

            maxLength = a.getInteger(R.styleable.Selector_sel_textMaxLength, 15);

            viewTag = a.getString(R.styleable.Selector_sel_tag);

            initialSelected = a.getBoolean(R.styleable.Selector_sel_initChecked, false);

            if (TextUtils.isEmpty(viewTag)) viewTag = getViewTag();

            // applyData draws the initial look first. setSelected then records the state without
            // calling animateSelection, so no animation plays here.
            applyData(time, number, price, imageResId, textColor, maxLength, initialSelected);

            setSelected(initialSelected);

            a.recycle();

        }

    }

    /**
     * Keeps the icon, colour and max length read from XML, and replaces only the text, price,
     * label and initial state.
     */
    public void bindData(String time, String number, String price, String label, boolean initSelectedState) {

        this.price = price;

        this.label = label;

        applyData(time, number, price, imageResId, textColor, maxLength, initSelectedState);

    }

    /**
     * The toggle happens first, so the group sees this selector already in its new state when it
     * deselects the others. The listener gets the new state.
     */
    @Override
    public void onClick(View v) {

        boolean state = toggle();

        if (group != null) group.onSelectorClicked(this);

        if (listener != null) listener.onSelected(this, state);

    }

    /**
     * Flips the View selected flag and animates towards the new state. Returns the new state, for
     * example false when the selector was selected.
     */
    public boolean toggle() {

        boolean selected = isSelected();

        this.setSelected(!selected);

        animateSelection(!selected);

        return !selected;

    }

    /**
     * The group must be non-null. viewTag should be final before this call, since the group stores
     * selectors in a HashSet keyed on viewTag.
     */
    public Selector setGroup(SelectorGroup group) {

        this.group = group;

        this.group.addSelector(this);

        return this;

    }

    public void setViewTag(String viewTag) {

        this.viewTag = viewTag;

    }

    public String getViewTag() {

        return viewTag;

    }

    public Selector setOnSelectedListener(SelectorListener listener) {

        this.listener = listener;

        return this;

    }

    protected abstract View createView();

    protected abstract void applyData(String time, String number, String price, int resId, int textColor, int maxline, boolean initSelectedState);

    /**
     * Throws NullPointerException when viewTag is null. Two selectors with equal tags are equal,
     * so adding the second to a group's set is ignored.
     */
    @Override
    public int hashCode() {

        return viewTag.hashCode();

    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof Selector) {

            return ((Selector) obj).viewTag.equals(viewTag);

        }

        return false;

    }

    protected abstract void animateSelection(boolean selected);


    public interface SelectorListener {

        void onSelected(Selector viewItem, boolean isSelected);

    }

}
