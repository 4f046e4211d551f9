/*
 * Stand-in for MVVMHabit (me.goldze.mvvmhabit), an MVVM base library that no registry serves:
 * the activity base of the app's screens. It inflates the screen's layout through DataBindingUtil,
 * creates the view model named by the second type argument through ViewModelProvider, binds it as
 * the layout variable, hands it the activity's lifecycle and carries out its startActivity and
 * finish requests; then initData and initViewObservable run.
 */
package me.goldze.mvvmhabit.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.ParameterizedType;

public abstract class BaseActivity<V extends ViewDataBinding, VM extends BaseViewModel> extends AppCompatActivity {
    protected V binding;
    protected VM viewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, initContentView(savedInstanceState));
        // The cast needs a parameterized superclass, so a raw subclass fails here, while MVVMHabit
        // falls back to BaseViewModel and lets initViewModel supply the model.
        Class<VM> modelClass = (Class<VM>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
        viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication())).get(modelClass);
        binding.setVariable(initVariableId(), viewModel);
        getLifecycle().addObserver(viewModel);
        BaseViewModel<?> model = viewModel;
        model.startActivityEvent.observe(this, request -> {
            Intent intent = new Intent(this, request.activity);
            if (request.bundle != null) {
                intent.putExtras(request.bundle);
            }
            startActivity(intent);
        });
        model.finishEvent.observe(this, v -> finish());
        initData();
        initViewObservable();
    }

    public abstract int initContentView(Bundle savedInstanceState);

    public abstract int initVariableId();

    public void initData() {
    }

    public void initViewObservable() {
    }

    public void startActivity(Class<?> clz) {
        startActivity(clz, null);
    }

    public void startActivity(Class<?> clz, Bundle bundle) {
        Intent intent = new Intent(this, clz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stub only unbinds, whereas MVVMHabit also unregisters the view model from Messenger
        // here.
        if (binding != null) {
            binding.unbind();
        }
    }
}
