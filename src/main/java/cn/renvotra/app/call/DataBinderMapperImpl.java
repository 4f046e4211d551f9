/*
 * Maps a layout root's tag to its layout id and creates the matching generated binding.
 * getDataBinder checks that the view's tag names the layout that was asked for, then picks the
 * binding class by layout id. getLayoutId does the reverse lookup, from tag to id.
 * convertBrIdToString names binding variables. collectDependencies gives the merged mapper the
 * base-adapters library mapper, so that library's layouts resolve as well. Both static tables are
 * filled once in the static block and are only read after that.
 */
package cn.renvotra.app.call;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.databinding.ActivityAboutBindingImpl;
import cn.renvotra.app.call.databinding.ActivityAccountsBindingImpl;
import cn.renvotra.app.call.databinding.ActivityCallBindingImpl;
import cn.renvotra.app.call.databinding.ActivityClauseBindingImpl;
import cn.renvotra.app.call.databinding.ActivityDeviceBindingImpl;
import cn.renvotra.app.call.databinding.ActivityDeviceinfoBindingImpl;
import cn.renvotra.app.call.databinding.ActivityLoginBindingImpl;
import cn.renvotra.app.call.databinding.ActivityMainBindingImpl;
import cn.renvotra.app.call.databinding.ActivityRecordsBindingImpl;
import cn.renvotra.app.call.databinding.ItemAccountBindingImpl;
import cn.renvotra.app.call.databinding.ItemDeviceBindingImpl;
import cn.renvotra.app.call.databinding.ItemGroupBindingImpl;
import cn.renvotra.app.call.databinding.ItemRecordBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's mapper, in the form the data-binding compiler generates: each bound layout, known by
 * the tag of its root view, to its binding class. Variable id 1 is viewModel.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Keyed by the exact root tag. getDataBinder and getLayoutId look tags up here, and
     * containsValue on this map tells whether a layout id belongs to this mapper.
     */
    private static final HashMap<String, Integer> LAYOUT_IDS = new HashMap<>();
    /**
     * Indexed by the variable ids that setVariable receives; filled only in the static block.
     */
    private static final SparseArray<String> BR_NAMES = new SparseArray<>();

    static {
        LAYOUT_IDS.put("layout/activity_about_0", R.layout.activity_about);
        LAYOUT_IDS.put("layout/activity_accounts_0", R.layout.activity_accounts);
        LAYOUT_IDS.put("layout/activity_call_0", R.layout.activity_call);
        LAYOUT_IDS.put("layout/activity_clause_0", R.layout.activity_clause);
        LAYOUT_IDS.put("layout/activity_device_0", R.layout.activity_device);
        LAYOUT_IDS.put("layout/activity_deviceinfo_0", R.layout.activity_deviceinfo);
        LAYOUT_IDS.put("layout/activity_login_0", R.layout.activity_login);
        LAYOUT_IDS.put("layout/activity_main_0", R.layout.activity_main);
        LAYOUT_IDS.put("layout/activity_records_0", R.layout.activity_records);
        LAYOUT_IDS.put("layout/item_account_0", R.layout.item_account);
        LAYOUT_IDS.put("layout/item_device_0", R.layout.item_device);
        LAYOUT_IDS.put("layout/item_group_0", R.layout.item_group);
        LAYOUT_IDS.put("layout/item_record_0", R.layout.item_record);
        BR_NAMES.put(0, "_all");
        BR_NAMES.put(1, "viewModel");
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Without a tag the view can't be matched to any layout, so this throws rather than
        // returning null.
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // HashMap.get takes any Object, so a tag that is not a String, or an unknown string,
        // yields null.
        Integer expected = LAYOUT_IDS.get(tag);
        // expected is non-null by the time of the second test, and comparing Integer with int
        // unboxes it, so values are compared, not references.
        if (expected == null || expected != layoutId) {
            // A layout this mapper owns but with the wrong tag is an error. For example, tag
            // layout/item_group_0 with R.layout.item_record finds item_group's id, which does not
            // match; item_record is one of the map's values, so this throws. An id the mapper
            // doesn't know returns null instead, leaving it to the other mappers of the merge.
            if (LAYOUT_IDS.containsValue(layoutId)) {
                throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
            }
            return null;
        }
        // Past the tag check, layoutId is one of the thirteen ids in LAYOUT_IDS, so exactly one
        // branch applies.
        if (layoutId == R.layout.activity_about) {
            return new ActivityAboutBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_accounts) {
            return new ActivityAccountsBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_call) {
            return new ActivityCallBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_clause) {
            return new ActivityClauseBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_device) {
            return new ActivityDeviceBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_deviceinfo) {
            return new ActivityDeviceinfoBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_login) {
            return new ActivityLoginBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_main) {
            return new ActivityMainBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_records) {
            return new ActivityRecordsBindingImpl(component, view);
        } else if (layoutId == R.layout.item_account) {
            return new ItemAccountBindingImpl(component, view);
        } else if (layoutId == R.layout.item_device) {
            return new ItemDeviceBindingImpl(component, view);
        } else if (layoutId == R.layout.item_group) {
            return new ItemGroupBindingImpl(component, view);
        }
        // Only item_record is left after the twelve branches above, so it is the fallthrough. A
        // layout added to LAYOUT_IDS without its own branch here would be bound as
        // ItemRecordBindingImpl.
        return new ItemRecordBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Always returns null: none of this mapper's layouts is handled in the view-array form.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag and an unknown tag both give 0, which is never a valid resource id.
        Integer id = tag == null ? null : LAYOUT_IDS.get(tag);
        return id == null ? 0 : id;
    }

    @Override
    public String convertBrIdToString(int brId) {
        // SparseArray.get returns null for any id other than 0 and 1.
        return BR_NAMES.get(brId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The merged mapper adds these dependencies, so layouts of the base-adapters library
        // resolve too.
        List<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
