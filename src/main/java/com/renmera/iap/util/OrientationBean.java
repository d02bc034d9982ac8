/*
 * Serializable holder whose constructor stores one object as both its landscape and its portrait
 * value.
 */
package com.renmera.iap.util;

import java.io.Serializable;

public class OrientationBean implements Serializable {

	private Object landscape, portrait;
	
	public OrientationBean(Object object) {
		landscape = object;
		portrait = object;
	}
	
	public Object getLandscape() {
		return landscape;
	}
	
	public Object getPortrait() {
		return portrait;
	}
}
