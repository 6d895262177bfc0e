// Stand-in for androidx.databinding's ViewDataBinding (data binding runtime), written for this app:
// finds a layout's views for the generated bindings and runs their pending bindings on the UI thread.
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    private final View mRoot;
    private boolean mPendingRebind;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public abstract boolean setVariable(int variableId, Object value);

    public abstract boolean hasPendingBindings();

    public abstract void invalidateAll();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    /**
     * Runs the bindings once on the root's next UI pass, however often it is asked before then.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        mRoot.post(() -> {
            synchronized (this) {
                mPendingRebind = false;
            }
            if (hasPendingBindings()) {
                executeBindings();
            }
        });
    }

    /**
     * The stand-in has no id resource of its own, so the binding is the root's plain tag.
     */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, Object bindingComponent) {
        DataBindingComponent component = (DataBindingComponent) bindingComponent;
        if (parent != null && attachToParent) {
            int start = parent.getChildCount();
            inflater.inflate(layoutId, parent, true);
            return DataBindingUtil.bindToAddedViews(component, parent, start, layoutId);
        }
        return DataBindingUtil.bind(component, inflater.inflate(layoutId, parent, false), layoutId);
    }

    /**
     * Fills one slot per bound view: the root goes to the number its "layout/name_N" tag ends in, a view tagged
     * "binding_N" to N, any other view to the slot viewsWithIds gives its id. The first view found keeps a slot.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        String tag = view.getTag() instanceof String ? (String) view.getTag() : null;
        int index = -1;
        if (isRoot && tag != null && tag.startsWith("layout")) {
            index = tagNumber(tag, tag.lastIndexOf('_') + 1);
        } else if (tag != null && tag.startsWith("binding_")) {
            index = tagNumber(tag, "binding_".length());
        } else if (view.getId() > 0 && viewsWithIds != null) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    private static int tagNumber(String tag, int from) {
        try {
            return Integer.parseInt(tag.substring(from));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Layouts pulled in with include; none of this app's layouts has one.
     */
    protected static class IncludedLayouts {
    }
}
