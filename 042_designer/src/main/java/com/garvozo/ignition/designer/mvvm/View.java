/*
 * Contract for a disposable UI component that binds itself to a view model.
 */
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.client.util.gui.Disposable;

public interface View<T extends ViewModel> extends Disposable {
    void bindUI(T viewModel);

    @Override
    void dispose();
}
