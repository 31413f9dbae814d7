package com.brisatix.weather.forecast.network.base;

/**
 * Base presenter that keeps a reference to its attached view.
 *
 * @param <V> the type of MvpView attached to the presenter.
 */
public abstract class BasePresenter<V extends MvpView> {
	
	/**
	 * The view is held until detachView is called, so callers must detach it to release it.
	 */
	private V view;
	
	/**
	 * Set or attach the view to this presenter.
	 */
	public void attachView(V view) {
		this.view = view;
	}
	
	/**
	 * Releases the attached view.
	 */
	public void detachView() {
		view = null;
	}
	
	/**
	 * @return the attached view, or null if none is attached.
	 */
	public V getView() {
		return view;
	}
}
