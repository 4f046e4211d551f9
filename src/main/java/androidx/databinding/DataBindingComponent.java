package androidx.databinding;

/**
 * The component the data-binding compiler generates for the app: it would hand out instances of
 * non-static binding adapters. Every adapter of this app is static, so it has no members.
 */
public interface DataBindingComponent {
}
