/*
 * Base for callers that want only the success result: the empty failure override swallows every
 * failure notification.
 */
package com.qualcomm.adrenobrowser.notification;

import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;

public abstract class SuccessHandler<T> extends SuccessAndFailureHandler<T> {

	@Override
	public void failure(Exception e) {}


}
