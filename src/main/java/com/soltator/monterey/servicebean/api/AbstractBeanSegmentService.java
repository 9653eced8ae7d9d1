/*
 * Hosts one application bean per segment and answers remote calls on it. doMediation unpacks each
 * SerializedCall, runs it on the bean through a ProxyService and sends back a SerializedResult
 * with either the return value or the thrown exception. initialize must run first: it stores the
 * context and either builds a fresh bean with newBean or rebuilds one from saved state with
 * resumeBean. shutdown returns the state produced by suspendBean for a later initialize. Resuming
 * and suspending run the bean's @PostResume or @PreSuspend methods and then its SuspendableBean
 * callbacks.
 */
package com.soltator.monterey.servicebean.api;

import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.SegmentServiceContext;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.servicebean.annotation.PostResume;
import com.soltator.monterey.servicebean.annotation.PreSuspend;
import com.soltator.monterey.servicebean.impl.ProxyService;
import com.soltator.monterey.servicebean.impl.SerializedCall;
import com.soltator.monterey.servicebean.impl.SerializedResult;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

@StagingApi
public abstract class AbstractBeanSegmentService<T> implements MediationSegmentService {

	private static final Logger LOG = Loggers.getLogger(AbstractBeanSegmentService.class);
	
	private SegmentServiceContext context;
	private T bean;
	private ProxyService proxyService;
	
	/**
	 * Lets invokeAnnotatedMethods skip a bean's own resume() or suspend() when it is also
	 * annotated. notifyOfResume and notifyOfSuspend call these directly afterwards, so without the
	 * exclusion such a method would run twice.
	 */
	private final static Method SUSPENDABLE_BEAN_RESUME_METHOD;
	private final static Method SUSPENDABLE_BEAN_SUSPEND_METHOD;
	
	static {
		try {
			SUSPENDABLE_BEAN_RESUME_METHOD = SuspendableBean.class.getMethod("resume");
			SUSPENDABLE_BEAN_SUSPEND_METHOD = SuspendableBean.class.getMethod("suspend");
		} catch (SecurityException e) {
			throw ExceptionUtils.throwRuntime(e);
		} catch (NoSuchMethodException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	// Stands in for a null suspended state, so that a resume can be told apart from a fresh start
	private enum StateMarker {
		NULL;
	}
	
	@Override
	public void initialize(SegmentServiceContext context, Object stateToResume) {
		this.context = context;
		if (stateToResume == null) {
			if (LOG.isLoggable(Level.FINE)) LOG.fine("Creating segment bean "+getSegment());
			bean = newBean(getSegment());
			if (bean == null) {
				throw new NullPointerException("new-delegate must not return null");
			}
		} else {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resuming segment bean "+getSegment());
			// StateMarker.NULL comes from shutdown when suspendBean returned null. It is turned
			// back into null here, so resumeBean sees the real state while initialize still takes
			// the resume path.
			bean = resumeBean(stateToResume != StateMarker.NULL ? stateToResume : null);
			if (bean == null) {
				throw new NullPointerException("resume-delegate must not return null");
			}
		}
		proxyService = new ProxyService(bean);
		
		if (LOG.isLoggable(Level.FINER)) LOG.finer("Initialized segment bean "+getSegment());
	}

	@Override
	public Serializable shutdown() {
		if (LOG.isLoggable(Level.FINE)) LOG.fine("Suspending segment bean "+getSegment());
		Serializable result = suspendBean(bean);
		// A null result would make the next initialize build a fresh bean, so the marker is
		// returned instead; as an enum constant it deserialises to the same instance, which the ==
		// test in initialize relies on.
		return (result != null) ? result : StateMarker.NULL;
	}

	@Override
	public void doMediation(SenderReference senderRef, Object data) {
		if (LOG.isLoggable(Level.FINER)) LOG.finer("Segment bean "+getSegment()+", handling mediation message");
		if (data instanceof SerializedCall) {
			long callId = ((SerializedCall)data).getCallId();
			// proxyService stays null until initialize completes, for example when newBean threw.
			// In that case the caller gets an IllegalStateException reply rather than no answer.
			if (proxyService == null) {
				IllegalStateException tothrow = new IllegalStateException("No service implementation registered for segment "+getSegment());
				context.send(senderRef, SerializedResult.exception(callId, tothrow));
				return;
			}
			try {
				Object result = proxyService.invoke((SerializedCall)data);
				context.send(senderRef, SerializedResult.success(callId, result));
			} catch (NoSuchMethodException e) {
				LOG.log(Level.WARNING, "Failed to invoke "+((SerializedCall)data).getMethodName()+" on segment "+getSegment(), e);
				// A method the bean lacks is reported to the caller as
				// UnsupportedOperationException, carrying the reflection message.
				UnsupportedOperationException tosend = new UnsupportedOperationException(e.getMessage());
				context.send(senderRef, SerializedResult.exception(callId, tosend));
			} catch (IllegalAccessException e) {
				LOG.log(Level.WARNING, "Failed to invoke "+((SerializedCall)data).getMethodName()+" on segment "+getSegment(), e);
				context.send(senderRef, SerializedResult.exception(callId, e));
			} catch (InvocationTargetException e) {
				LOG.log(Level.WARNING, "Failed to invoke "+((SerializedCall)data).getMethodName()+" on segment "+getSegment(), e);
				// The reflection wrapper is removed, so the caller receives the exception that the
				// bean method itself threw.
				context.send(senderRef, SerializedResult.exception(callId, e.getTargetException()));
			}
		} else {
			// Anything other than a SerializedCall is thrown rather than answered, since it
			// carries no call id to reply to.
			throw new IllegalArgumentException("Unexpected mediation-request: segment="+getSegment()+"; data="+data+"; sender="+senderRef);
		}
	}
	
	protected String getSegment() {
		return context.getSegment();
	}

	protected SegmentServiceContext getContext() {
		return context;
	}
	
	protected T getBean() {
		return bean;
	}
	
	protected abstract T newBean(String segment);
	
	protected T resumeBean(Object suspendedState) {
		// By default the saved state is the bean object itself, the counterpart of suspendBean
		// returning the bean.
		T result = (T) suspendedState;
		notifyOfResume(result);
		return result;
	}
	
	protected Serializable suspendBean(T bean) {
		notifyOfSuspend(bean);
		// The hooks run before the state is taken, so the bean can prepare its fields first; the
		// cast throws ClassCastException if the bean is not Serializable.
		return (Serializable) bean;
	}

	protected void notifyOfResume(T val) {
		invokeAnnotatedMethods(val, PostResume.class, new Object[0], SUSPENDABLE_BEAN_RESUME_METHOD);
		if (val instanceof SuspendableBean) {
			((SuspendableBean)val).resume();
		}
	}

	protected void notifyOfSuspend(T val) {
		invokeAnnotatedMethods(val, PreSuspend.class, new Object[0], SUSPENDABLE_BEAN_SUSPEND_METHOD);
		if (val instanceof SuspendableBean) {
			((SuspendableBean)val).suspend();
		}
	}

	private void invokeAnnotatedMethods(T val, Class<? extends Annotation> annotationClass, Object[] args, Method excluding) {
		// getMethods lists only public methods, inherited ones included, so non-public annotated
		// methods are never run. A failure in one method is logged and the remaining methods still
		// run.
		for (Method method : val.getClass().getMethods()) {
			Annotation annotation = method.getAnnotation(annotationClass);
			if (annotation != null && !isSameMethodWhenInvoked(method, excluding)) {
				try {
					method.invoke(val, args);
				} catch (IllegalArgumentException e) {
					LOG.log(Level.WARNING, "Error invoking "+annotationClass.getSimpleName()+" annotated method, should have no parameters", e);
				} catch (IllegalAccessException e) {
					LOG.log(Level.WARNING, "IllegalAccessException invoking "+annotationClass.getSimpleName()+" annotated method", e);
				} catch (InvocationTargetException e) {
					LOG.log(Level.WARNING, "Exception thrown while invoking "+annotationClass.getSimpleName()+" annotated method", e);
				}
			}
		}
	}
	
	private boolean isSameMethodWhenInvoked(Method m1, Method m2) {
		if (!m1.getName().equals(m2.getName())) {
			return false;
		}
		if (!Arrays.equals(m1.getParameterTypes(), m2.getParameterTypes())) {
			return false;
		}
		Class<?> c1 = m1.getDeclaringClass();
		Class<?> c2 = m2.getDeclaringClass();
		
		// Related declaring classes mean one method overrides or implements the other. For
		// example, a bean class that implements SuspendableBean and annotates resume() matches
		// SUSPENDABLE_BEAN_RESUME_METHOD, because SuspendableBean is assignable from the bean
		// class.
		return (c1.isAssignableFrom(c2) || c2.isAssignableFrom(c1));
	}
}
