// Stand-in for androidx.databinding's DataBindingComponent (data binding runtime), written for this app.
// The app declares no binding adapters, so the component has nothing to supply.
package androidx.databinding;

public interface DataBindingComponent {
}
