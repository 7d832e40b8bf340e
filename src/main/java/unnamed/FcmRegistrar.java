/*
 * Holds one object in `context` that plays three roles: get() returns it as a Provider, onComplete
 * treats it as a MainActivity, and buildComponent treats it as a Context. onComplete saves a
 * successful task's String result under "fcm_token" in the "TelvinexApp" preferences.
 * buildComponent makes a new FcmRegistrar for the same Context and wires it, along with AppModule
 * factories, into the providers of a ServiceComponent.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import ir.telvinex.MainActivity;

public final class FcmRegistrar implements OnCompleteListener, Provider {
    public Object context;

    /**
     * Whatever the kind, `context` is left null, because a new field already defaults to null.
     */
    public FcmRegistrar(int kind) {
        if (kind != 1) {
            return;
        }
        context = null;
    }

    public FcmRegistrar(Context context) {
        this.context = context;
    }

    public FcmRegistrar() {}

    @Override
    public Object get() {
        return context;
    }

    @Override
    public void onComplete(Task task) {
        // A failed task leaves any token saved earlier in place.
        if (!task.isSuccessful()) {
            return;
        }
        String token = (String) task.getResult();
        // `context` must be a MainActivity here, otherwise the cast throws; apply() updates the
        // in-memory preferences at once and writes them to disk in the background.
        SharedPreferences.Editor editor = ((MainActivity) context).getSharedPreferences("TelvinexApp", Context.MODE_PRIVATE).edit();
        editor.putString("fcm_token", token);
        editor.apply();
    }

    // Wires the component's providers together.
    public ServiceComponent buildComponent() {
        // Precondition: the registrar must be built with a Context, otherwise this throws before
        // any provider is made.
        if (context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        ServiceComponent serviceComponent = new ServiceComponent();
        serviceComponent.appContext = Providers.doubleCheck(AppModule.contextFactory);
        Context instance = (Context) context;
        if (instance == null) {
            throw new NullPointerException("instance cannot be null");
        }
        // The component's providers hold this new registrar rather than `this`, so all of them
        // share one instance.
        serviceComponent.registrar = new FcmRegistrar(instance);
        ScopedProvider registrarScope = new ScopedProvider(serviceComponent.registrar, AppModule.scopeFactory, AppModule.activityFactory, 0);
        Binding binding = new Binding();
        binding.registrar = serviceComponent.registrar;
        binding.scoped = registrarScope;
        serviceComponent.bindingRef = Providers.doubleCheck(binding);
        serviceComponent.scoped = new ScopedProvider(serviceComponent.registrar, AppModule.registrarFactory, AppModule.bindingFactory, 1);
        DoubleCheckedLazy cachedContext = Providers.doubleCheck(new ContextProvider(serviceComponent.registrar, 1));
        MultiProvider compositeSource = new MultiProvider(AppModule.scopeFactory, AppModule.activityFactory, AppModule.compositeFactory, serviceComponent.scoped, cachedContext, 2);
        serviceComponent.composite = Providers.doubleCheck(compositeSource);
        ContextProvider scopeContext = new ContextProvider(AppModule.scopeFactory, 0);
        ActivityProvider activityProvider = new ActivityProvider(serviceComponent.registrar, serviceComponent.composite, scopeContext, AppModule.activityFactory, 0);
        // Reads `appContext`, `bindingRef` and `composite`, so it has to follow the lines that
        // assign them.
        MultiProvider contextSource = new MultiProvider(serviceComponent.appContext, serviceComponent.bindingRef, activityProvider, serviceComponent.composite, serviceComponent.composite, 1);
        ChainedProvider chainedProvider = new ChainedProvider(serviceComponent.registrar, serviceComponent.bindingRef, serviceComponent.composite, activityProvider, serviceComponent.appContext, serviceComponent.composite, serviceComponent.composite);
        ActivityProvider boundActivityProvider = new ActivityProvider(serviceComponent.appContext, serviceComponent.composite, activityProvider, serviceComponent.composite, 1);
        MultiProvider serviceSource = new MultiProvider(AppModule.scopeFactory, AppModule.activityFactory, contextSource, chainedProvider, boundActivityProvider, 0);
        // `service` is assigned last because its source depends, directly or through other
        // providers, on every field set earlier.
        serviceComponent.service = Providers.doubleCheck(serviceSource);
        return serviceComponent;
    }
}
