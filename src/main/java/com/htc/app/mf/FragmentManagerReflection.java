/*
 * Moves fragments through lifecycle states by calling the FragmentManager's non-public moveToState
 * through reflection. The constructor reads the state constants from Fragment's static fields and
 * looks up the method on the manager's runtime class. Callers queue fragments into four lists, and
 * execList applies them in the order pause, stop, start, resume, then empties every list. Any
 * reflection failure is rethrown as a RuntimeException.
 */
package com.htc.app.mf;

import android.app.Fragment;
import android.app.FragmentManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

class FragmentManagerReflection {
	private int STATE_RESUMED;
	private int STATE_STARTED;
	private int STATE_STOPPED;
    FragmentManager mManager = null;
    private Method mFmMoveToState = null;
    private ArrayList<Fragment> mToResume;
    private ArrayList<Fragment> mToPause;
    private ArrayList<Fragment> mToStart;
    private ArrayList<Fragment> mToStop;
    
    /**
     * obj is null for static fields. The accessible flag is turned on for the read and then put
     * back.
     */
    private Object accessField(Object obj, Class<?> cls, String fieldName) {
        try {
            Field field = getField(cls, fieldName);
	        boolean isAccessible = field.isAccessible();
	
	        field.setAccessible(true);
	
	        Object value = field.get(obj);
	
	        field.setAccessible(isAccessible);
	        return (value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * getDeclaredField only sees fields declared on cls itself, not inherited ones.
     */
    private Field getField(Class<?> cls, String name) {
    	try {
    		return cls.getDeclaredField(name);
    	}
    	catch (Exception e) {
            throw new RuntimeException(e);
    	}
    }
    
    /**
     * Like getField, only methods declared on cls are found. So the manager's runtime class must
     * itself declare moveToState.
     */
    private Method getMethod(Class<?> cls, String name, Class... param) {
    	try {
			return cls.getDeclaredMethod(name, param);
		} catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
		}
    }
    
    private Object invoke(Object obj, Method method, Object... param) {
    	try {
	        boolean isAccessible = method.isAccessible();
	        method.setAccessible(true);
	        Object result = method.invoke(obj, param);
	        method.setAccessible(isAccessible);
	        return (result);
        }
        catch (Exception e) {
            throw new RuntimeException(e);      	
        }
    }

	FragmentManagerReflection(FragmentManager mgr) {
		// The state values are read from Fragment at runtime rather than written in as constants.
		STATE_RESUMED = (Integer) accessField(null, Fragment.class, "RESUMED");
		STATE_STARTED = (Integer) accessField(null, Fragment.class, "STARTED");
		STATE_STOPPED = (Integer) accessField(null, Fragment.class, "STOPPED");
		mManager = mgr;
		mToResume = new ArrayList<Fragment>(4);
		mToPause = new ArrayList<Fragment>(4);
		mToStart = new ArrayList<Fragment>(4);
		mToStop = new ArrayList<Fragment>(4);
		
		// Looks up moveToState(Fragment, int, int, int, boolean).
		mFmMoveToState = getMethod(this.mManager.getClass(), 
				"moveToState", new Class[]{
				Fragment.class, int.class, int.class, int.class, boolean.class});
	}
	
	void addToResumeList(Fragment fragment) {
		mToResume.add(fragment);
	}

	void addToPauseList(Fragment fragment) {
		mToPause.add(fragment);
	}
	
	void addToStartList(Fragment fragment) {
		mToStart.add(fragment);
	}
	
	void addToStopList(Fragment fragment) {
		mToStop.add(fragment);
	}	

	void pauseFragment(Fragment fragment) {
		// Pausing moves a fragment down to STARTED, the same target state that startFragment uses.
		moveFragmentToState(fragment, STATE_STARTED);
	}
	
	void resumeFragment(Fragment fragment) {
		moveFragmentToState(fragment, STATE_RESUMED);
	}
	
	void stopFragment(Fragment fragment) {
		moveFragmentToState(fragment, STATE_STOPPED);
	}
	
	void startFragment(Fragment fragment) {
		moveFragmentToState(fragment, STATE_STARTED);
	}
	
	/**
	 * A fragment queued both to pause and to resume ends resumed, because resume runs last. A
	 * fragment queued twice in one list is moved twice.
	 */
	void execList() {
		for (Fragment fragment : mToPause) {
			pauseFragment(fragment);
		}
		
		for (Fragment fragment : mToStop) {
			stopFragment(fragment);
		}		
		
		for (Fragment fragment : mToStart) {
			startFragment(fragment);
		}

		for (Fragment fragment : mToResume) {
			resumeFragment(fragment);
		}
		
		mToResume.clear();
		mToPause.clear();
		mToStart.clear();
		mToStop.clear();
	}
	
	void moveFragmentToState(Fragment fragment, int state) {
		// The state is boxed as an Integer, and the last three arguments are always 0, 0 and
		// false.
		invoke(mManager, mFmMoveToState, new Object[] {fragment, state, 0, 0, false});
	}
	
}
