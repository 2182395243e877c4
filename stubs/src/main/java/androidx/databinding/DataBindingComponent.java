// Stand-in for androidx.databinding.DataBindingComponent, which the data-binding compiler generates for each app
// (no artifact holds it). The app declares no binding adapters, so the component has no getters: it is only the
// type that DataBinderMapper's methods take.
package androidx.databinding;

public interface DataBindingComponent {
}
