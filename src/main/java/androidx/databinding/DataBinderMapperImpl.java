/*
 * Registers the app's mapper in the merge when constructed, so every layout lookup can fall
 * through to it.
 */
package androidx.databinding;

/**
 * The root mapper that DataBindingUtil loads by this name: it merges the app's mapper, which
 * brings in the mappers of the libraries it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new cn.renvotra.app.call.DataBinderMapperImpl());
    }
}
