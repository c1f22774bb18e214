/*
 * Keeps a set of child fragments inside the host fragment's own FragmentManager and drives their
 * lifecycle by reading and calling the manager's private fields and methods through reflection.
 * Each fragment is tracked under a global tag, made of a prefix plus a caller's id. The public
 * add, remove, show and hide calls build FragmentTransactions, either one per call or batched
 * between beginTransaction and commit. The dispatch methods follow the host's lifecycle: the
 * fragment whose tag matches the current id is kept active, and every other tracked fragment is
 * parked with makeInactive so the manager's state passes skip it. dispatchDestroyView and
 * dispatchCreateView carry the tracked fragments onto and off the back stack together with the
 * host, through stackSaved.
 */
package com.htc.fragment.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helper class to surrogate most operations of {@link FragmentManager}.
 */
public class LocalFragmentManager {
    /**
     * A step run against a FragmentTransaction; doOperation decides whether that transaction is
     * the open batch or a fresh one that is committed right away.
     */
    private interface Operation {
        void execute(FragmentTransaction trasnaction);
    }

    private static final String LOG_TAG = "LocalFragmentManager";

    /**
     * Every manager lookup, activity access and saved-state key goes through this fragment, and
     * the managed fragments are added to the host's own FragmentManager.
     */
    private Fragment host;
    /**
     * The batch opened by beginTransaction, or null when none is open; while null, each operation
     * commits its own transaction.
     */
    private FragmentTransaction currentTransaction;
    /**
     * Keyed by declaring class name plus field name, so each reflective field lookup happens once
     * per instance.
     */
    private Map<String, Field> fieldCache;
    /**
     * Keyed by class name, method name and Arrays.toString of the parameter types, for example a
     * name followed by "[]" for a method with no parameters.
     */
    private Map<String, Method> methodCache;
    /**
     * Per package name, filled lazily by getContextByPackage and emptied by dispatchDestroy.
     */
    private Map<String, Context> packageContexts;
    /**
     * Tracked fragments by global tag; every dispatch method walks this map, and only these
     * fragments are activated or parked.
     */
    private Map<String, Fragment> fragments;
    /**
     * Fragments moved out with the host by dispatchDestroyView and waiting for dispatchCreateView.
     * A WeakHashMap holds its keys weakly, so an entry can disappear once nothing else refers to
     * its tag string.
     */
    private Map<String, Fragment> stackSaved;
    /**
     * With the default prefix the tag for id "a" is ".a"; setGlobalId("g") turns it into "g.a".
     */
    private String globalTagPrefix = ".";
    /**
     * Id of the one fragment the dispatch methods keep active. Until setCurrentId is called it is
     * null, and string concatenation then yields the prefix followed by "null".
     */
    private String currentId;
    private String globalId = "";
    /**
     * Set by dispatchStart and cleared by dispatchPause; it tells dispatchResume whether start has
     * already activated the current fragment.
     */
    private boolean control = false;

    /**
     * @param host Owner {@link Fragment}.
     */
    public LocalFragmentManager(Fragment host) {
        super();
        this.fieldCache = new HashMap<String, Field>();
        this.methodCache = new HashMap<String, Method>();

        // Only the reference is stored, so the host needn't be attached yet; the manager and
        // activity are looked up on each later call.
        this.host = host;
        this.packageContexts = new HashMap<String, Context>();
        this.fragments = new HashMap<String, Fragment>();
        this.stackSaved = new WeakHashMap<String, Fragment>();
    }

    /**
     * Reads a static field: a null instance makes getField look in clazz itself, and field.get
     * ignores the instance.
     */
    private Object accessField(Class<?> clazz, String name) {
        return accessField(null, clazz, name);
    }

    /**
     * Reads the field declared in clazz from instance, making it accessible only for the read and
     * restoring the old flag even on failure. Any reflective failure, including a missing field or
     * a null instance for a non-static field, comes back as a RuntimeException wrapping it.
     */
    private Object accessField(Object instance, Class<?> clazz, String name) {
        try {
            Field field = getField(instance, clazz, name);
            boolean oldState = field.isAccessible();
            try {
                field.setAccessible(true);
                return field.get(instance);
            } finally {
                field.setAccessible(oldState);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the activity's private mResumed flag; resumeFragment checks it so that a fragment is
     * only moved to RESUMED while the activity is.
     */
    private boolean activityIsResumed() {
        return (Boolean) accessField(host.getActivity(), Activity.class, "mResumed");
    }

    /**
     * Write counterpart of accessField, with the same temporary accessibility and the same
     * wrapping of failures.
     */
    private void assignField(Object instance, Class<?> clazz, String name, Object value) {
        try {
            Field field = getField(instance, clazz, name);
            boolean oldState = field.isAccessible();
            try {
                field.setAccessible(true);
                field.set(instance, value);
            } finally {
                field.setAccessible(oldState);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * In a batch the step only adds to currentTransaction, and commit() sends it later. Otherwise
     * a transaction is begun, filled and committed at once; the manager still executes a commit
     * asynchronously unless executePendingTransactions is called.
     */
    private void doOperation(Operation runnable) {
        if (currentTransaction != null) {
            runnable.execute(currentTransaction);
        } else {
            FragmentTransaction transaction = host.getFragmentManager().beginTransaction();
            runnable.execute(transaction);
            transaction.commit();
        }
    }

    /**
     * Logs the throwable and each of its stack frames at error level, then recurses through the
     * cause chain, printing each cause after a "Caused by" line; it stops when getCause returns
     * null.
     */
    private void dump(Throwable throwable) {
        Log.e(LOG_TAG, throwable + ":");

        for (StackTraceElement element : throwable.getStackTrace()) {
            String className = element.getClassName();
            String methodName = element.getMethodName();
            String fileName = element.getFileName();
            int lineNumber = element.getLineNumber();

            Log.e(LOG_TAG, "    at " + className + "." + methodName + "(" + fileName + ":"
                    + lineNumber + ")");
        }

        Throwable cause = throwable.getCause();
        if (cause != null) {
            Log.e(LOG_TAG, "Caused by");
            dump(cause);
        }
    }

    /**
     * Finds a public method, inherited ones included, through Class.getMethod, under the same key
     * format that getMethod uses.
     */
    private Method getAvailableMethod(Class<?> clazz, String name, Class... parameters) {
        String key = clazz.getName() + " " + name + " " + Arrays.toString(parameters);
        return getAvailableMethod(key, clazz, name, parameters);
    }

    /**
     * Returns the cached entry for key, or looks the method up and caches it. A missing method is
     * rethrown as a RuntimeException whose cause is the NoSuchMethodException; restartFragment and
     * loadFragment test that cause to tell "method absent" from a real failure.
     */
    private Method getAvailableMethod(String key, Class<?> clazz, String name, Class... parameters) {
        if (methodCache.containsKey(key)) {
            return methodCache.get(key);
        }
        try {
            Method method = clazz.getMethod(name, parameters);
            methodCache.put(key, method);
            return method;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Contexts are cached per package name until dispatchDestroy. CONTEXT_INCLUDE_CODE lets the
     * context load that package's classes; the platform allows that only for a package that runs
     * as the host's own user id, and throws SecurityException for any other.
     */
    private Context getContextByPackage(String packageName) throws NameNotFoundException {
        if (packageContexts.containsKey(packageName)) {
            return packageContexts.get(packageName);
        }
        Context context = host.getActivity().createPackageContext(packageName,
                Context.CONTEXT_INCLUDE_CODE);
        packageContexts.put(packageName, context);
        return context;
    }

    /**
     * Starts at the instance's runtime class, or at target when instance is null, and climbs
     * superclasses until it reaches target, then takes the field declared there. If target is
     * never met, the climb stops at Object, where getDeclaredField throws and the error is
     * wrapped. The cache key uses only target and name, so every instance shares one lookup per
     * pair.
     */
    private Field getField(Object instance, Class<?> target, String name) {
        String key = target.getName() + " " + name;
        if (fieldCache.containsKey(key)) {
            return fieldCache.get(key);
        }

        try {
            Class<?> clazz;
            if (instance == null) {
                clazz = target;
            } else {
                clazz = instance.getClass();
            }

            do {
                if (clazz == target || clazz == Object.class) {
                    Field field = clazz.getDeclaredField(name);
                    fieldCache.put(key, field);

                    return field;
                } else {
                    clazz = clazz.getSuperclass();
                }
            } while (true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks in the tracked map first. With restore set, it falls back to the manager's
     * findFragmentByTag under the same global tag and starts tracking the fragment it finds. A
     * fragment found on the back stack is still returned but is not tracked.
     */
    private Fragment getFragment(String id, boolean restore) {
        String tag = getGlobalTag(id);
        Fragment fragment = null;
        if (fragments.containsKey(tag)) {
            fragment = fragments.get(tag);
        } else if (restore) {
            FragmentManager fragmentManager = host.getFragmentManager();
            fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                // mBackStackNesting > 0 means fragment is on the back stack.
                int number = (Integer) accessField(fragment, Fragment.class, "mBackStackNesting");
                // A back-stacked fragment stays out of the map, so the dispatch methods never
                // activate or park a fragment that belongs to a back stack entry.
                if (number <= 0) {
                    fragments.put(tag, fragment);
                }
            }
        }
        // Debug lines like this are built only when the tag is loggable at DEBUG, so the string
        // work is skipped otherwise.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, Thread.currentThread().getName()
                    + ": " + this.getClass().getName() + " getFragment("
                    + id + ", " + restore + ") " + fragment);
        }
        return fragment;
    }

    /**
     * Prefix plus id: with the default prefix "." the id "tab1" becomes ".tab1".
     */
    private String getGlobalTag(String id) {
        return globalTagPrefix + id;
    }

    /**
     * Prefers a method declared on clazz itself, private ones included, so a manager's non-public
     * methods can be called. If clazz doesn't declare it, falls back to a public method, possibly
     * inherited, under the same cache key. getDeclaredMethod searches only clazz, so a non-public
     * method declared on a superclass reaches only the public fallback.
     */
    private Method getMethod(Class<?> clazz, String name, Class... parameterTypes) {
        String key = clazz.getName() + " " + name + " " + Arrays.toString(parameterTypes);
        if (methodCache.containsKey(key)) {
            return methodCache.get(key);
        }

        Method found = null;
        try {
            found = clazz.getDeclaredMethod(name, parameterTypes);
            methodCache.put(key, found);
        } catch (NoSuchMethodException error) {
            try {
                found = getAvailableMethod(key, clazz, name, parameterTypes);
                methodCache.put(key, found);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return found;
    }

    /**
     * Calls method with accessibility raised only for the call. On failure it logs the call and
     * the full stack, and unwraps InvocationTargetException so the RuntimeException carries the
     * invoked method's own exception rather than the reflective wrapper. Every path either returns
     * the result or throws.
     */
    private Object invoke(Object instance, Method method, Object... args) {
        Exception exception = null;
        try {
            boolean oldState = method.isAccessible();
            try {
                method.setAccessible(true);
                return method.invoke(instance, args);
            } finally {
                method.setAccessible(oldState);
            }
        } catch (Exception e) {
            exception = e;
        }
        Log.e(LOG_TAG, "invoke(" + instance + ", " + method + ", " + Arrays.toString(args) + ")");
        if (exception instanceof InvocationTargetException) {
            dump(((InvocationTargetException) exception).getTargetException());
            throw new RuntimeException(((InvocationTargetException) exception).getTargetException());
        } else {
            dump(exception);
            throw new RuntimeException(exception);
        }
    }

    /**
     * Reads the manager's mStateSaved flag. add, show, hide, pause and resume return silently
     * while it is set, because committing a transaction after the state is saved makes the
     * framework throw.
     */
    private boolean isStateSaved() {
        FragmentManager manager = host.getFragmentManager();
        return (Boolean) accessField(manager, manager.getClass(), "mStateSaved");
    }

    /**
     * Writes back every field listed in FIELDS_TO_SAVE from the map, then restores the
     * LoaderManager's retaining flag. It must be given the map that saveState filled for the same
     * fragment.
     */
    private void loadState(Fragment fragment, Map<String, Object> state) {
        for (String name : FIELDS_TO_SAVE) {
            assignField(fragment, Fragment.class, name, state.get(name));
        }

        // The retaining flag was stored only when the fragment had an activity, so the same check
        // decides whether it is restored.
        if (fragment.getActivity() != null) {
            LoaderManager loaderManager = fragment.getLoaderManager();
            assignField(loaderManager, loaderManager.getClass(), "mRetaining",
                    state.get("loaderManagerRetaining"));
        }
    }

    /**
     * Re-registers a fragment in the manager's active list. A fragment parked by makeInactive
     * still carries its old mIndex, and the manager never gives an index out twice, so it goes back
     * into its own slot of mActive. A fragment whose mIndex is -1 is registered under whatever
     * index the manager picks. An added fragment also goes back into mAdded (see makeInactive).
     */
    private void makeActive(Fragment fragment) {
        FragmentManager fragmentManager = host.getFragmentManager();
        List<Fragment> added = (List<Fragment>) accessField(fragmentManager, fragmentManager.getClass(), "mAdded");
        // Re-added only when the fragment still counts as added and isn't already listed, so
        // repeated calls leave a single entry in mAdded.
        if ((Boolean) accessField(fragment, Fragment.class, "mAdded") && !added.contains(fragment)) {
            added.add(fragment);
        }
        // A non-negative index is a slot that unpark can write straight back into; the manager's
        // own makeActive is called only for -1, where it hands out a new index.
        if ((Integer) accessField(fragment, Fragment.class, "mIndex") > -1) {
            unpark(fragment);
            return;
        }
        // register index & add fragment to mActive
        invoke(fragmentManager, getMethod(fragmentManager.getClass(), "makeActive", Fragment.class),
                fragment);
    }

    /**
     * Takes the fragment out of the manager's active list and mAdded, so the manager's state
     * passes no longer move it along with the host. saveState snapshots its fields first and
     * loadState writes them back last, so the fragment keeps its index, manager and flags while
     * parked; makeActive and isActive rely on that restored index. saveState also forces the
     * LoaderManager to retain, which keeps its loaders.
     */
    private void makeInactive(final Fragment fragment) {
        Map<String, Object> state = new HashMap<String, Object>();
        saveState(fragment, state);

        FragmentManager fragmentManager = host.getFragmentManager();

        // remove fragment from mActive
        invoke(fragmentManager, getMethod(fragmentManager.getClass(), "makeInactive",
                Fragment.class), fragment);
        // The manager brings every fragment of mAdded to its own state, so a parked fragment
        // leaves that list too. While the manager walks that list, the fragment leaves once the
        // walk is over (the manager runs pending transactions right after it, before the next
        // state's walk), paused if the walk resumed it.
        if ((Boolean) accessField(fragmentManager, fragmentManager.getClass(), "mExecutingActions")) {
            fragmentManager.beginTransaction().runOnCommit(new Runnable() {
                @Override
                public void run() {
                    // If makeActive put the fragment back before the runnable runs, the runnable
                    // leaves it alone.
                    if (!isActive(fragment)) {
                        if (fragment.isResumed()) {
                            // STARTED is read from Fragment's static field of that name.
                            moveToState(fragment, (Integer) accessField(Fragment.class, "STARTED"), 0, 0);
                        }
                        removeFromAdded(fragment);
                    }
                }
            }).commitAllowingStateLoss();
        } else {
            removeFromAdded(fragment);
        }
        loadState(fragment, state);
    }

    /**
     * Edits the manager's mAdded list in place; removing a fragment that isn't listed changes
     * nothing.
     */
    private void removeFromAdded(Fragment fragment) {
        FragmentManager fragmentManager = host.getFragmentManager();
        ((List<Fragment>) accessField(fragmentManager, fragmentManager.getClass(), "mAdded")).remove(fragment);
    }

    /**
     * Puts a fragment parked by makeInactive back in its slot of the manager's active list, and
     * not in mAdded, so that the pass which runs a transaction's removal reaches it.
     */
    private void unpark(Fragment fragment) {
        int index = (Integer) accessField(fragment, Fragment.class, "mIndex");
        // -1 means the manager never gave the fragment an index, so there is no slot to fill.
        if (index > -1) {
            FragmentManager fragmentManager = host.getFragmentManager();
            ((SparseArray<Fragment>) accessField(fragmentManager, fragmentManager.getClass(), "mActive"))
                    .put(index, fragment);
        }
    }

    /** Whether the fragment sits in its slot of the manager's active list. */
    private boolean isActive(Fragment fragment) {
        FragmentManager fragmentManager = host.getFragmentManager();
        SparseArray<Fragment> active = (SparseArray<Fragment>) accessField(fragmentManager,
                fragmentManager.getClass(), "mActive");
        int index = (Integer) accessField(fragment, Fragment.class, "mIndex");
        // mActive may still be null in the manager. The check is by identity, so a different
        // fragment in that slot counts as not active.
        return active != null && index > -1 && active.get(index) == fragment;
    }

    /**
     * Calls the manager's five-argument moveToState with the last flag false. Callers pass 0 for
     * transit and style, which requests no transition.
     */
    private void moveToState(Fragment fragment, int state, int transit, int transitStyle) {
        FragmentManager fragmentManager = host.getFragmentManager();
        Method moveToState = getMethod(fragmentManager.getClass(), "moveToState", Fragment.class,
                int.class, int.class, int.class, boolean.class);
        invoke(fragmentManager, moveToState, fragment, state, transit, transitStyle, false);
    }

    /**
     * Consumes the one-shot flag that dispatchRestart put into the arguments, keyed by this
     * manager's toString plus ".restart" so that each manager reads only its own flag. When the
     * flag is set, the fragment's public onRestart is called if it has one. A missing onRestart is
     * ignored, and any other failure is rethrown.
     */
    private void restartFragment(Fragment fragment) {
        Bundle arguments = fragment.getArguments();
        if (arguments != null) {
            boolean restart = arguments.getBoolean(this + ".restart");
            // The flag is removed before it is acted on, so onRestart runs at most once per
            // dispatchRestart.
            arguments.remove(this + ".restart");
            if (restart) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, Thread.currentThread().getName()
                            + ": " + this.getClass().getName() + " restartFragment("
                            + fragment + ")");
                }
                try {
                    invoke(fragment, getAvailableMethod(fragment.getClass(), "onRestart"));
                } catch (RuntimeException e) {
                    if (e.getCause() instanceof NoSuchMethodException) {
                        /* do nothing */
                    } else {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Captures the FIELDS_TO_SAVE values into state, plus the LoaderManager's mRetaining flag,
     * which it then forces to true. The LoaderManager part runs only when the fragment has an
     * activity, as loadState expects.
     */
    private void saveState(Fragment fragment, Map<String, Object> state) {
        if (fragment.getActivity() != null) {
            LoaderManager loaderManager = fragment.getLoaderManager();
            state.put("loaderManagerRetaining",
                    accessField(loaderManager, loaderManager.getClass(), "mRetaining"));
            assignField(loaderManager, loaderManager.getClass(), "mRetaining",
                    true);
        }
        for (String name : FIELDS_TO_SAVE) {
            state.put(name, accessField(fragment, Fragment.class, name));
        }
    }

    /**
     * Adds the fragment under the global tag for id, in container containerViewId, and starts
     * tracking it. It does nothing once state is saved, and it throws when the tag is already
     * tracked: with prefix ".", a second add of "a" hits ".a". The map entry is written as the
     * operation runs, which is before the transaction executes, even inside a batch.
     */
    public void addFragment(final int containerViewId, String id, final Fragment fragment) {
        if (isStateSaved()) {
            return;
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, Thread.currentThread().getName()
                    + ": " + this.getClass().getName() + " addFragment("
                    + containerViewId + ", " + id + ", " + fragment + ")");
        }

        final String tag = getGlobalTag(id);

        if (fragments.get(tag) == null) {
            // The manager gives every new fragment a fresh index, never one held back for a
            // fragment parked by makeInactive.
            doOperation(new Operation() {
                @Override
                public void execute(FragmentTransaction trasnaction) {
                    trasnaction.add(containerViewId, fragment, tag);
                    fragments.put(tag, fragment);
                }
            });
        } else {
            throw new RuntimeException("Duplicated Fragment ID: " + id
                    + ", please check your tag strings when using CarouselHost.addTab().");
        }
    }

    /**
     * Loads the fragment by name, with no arguments, and adds it; see loadFragment for the
     * accepted name forms.
     */
    public void addFragment(int containerViewId, String id, String name) {
        addFragment(containerViewId, id, name, null);
    }

    /**
     * A NameNotFoundException from resolving the name's package is rethrown unchecked.
     */
    public void addFragment(int containerViewId, String id, String name, Bundle arguments) {
        try {
            addFragment(containerViewId, id, loadFragment(name, arguments));
        } catch (NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Container id 0 adds the fragment without placing its view in a container.
     */
    public void addFragment(final String id, final Fragment fragment) {
        addFragment(0, id, fragment);
    }

    /**
     * Same as the container form with container 0 and no arguments.
     */
    public void addFragment(final String id, final String name) {
        addFragment(0, id, name, null);
    }

    public void addFragment(final String id, final String name, final Bundle arguments) {
        addFragment(0, id, name, arguments);
    }

    /**
     * Opens a batch. Until commit or rollback, every add, show and hide, and every remove that
     * doesn't keep the reference, goes into this one transaction. Only one batch may be open at a
     * time.
     */
    public void beginTransaction() {
        if (currentTransaction != null) {
            throw new RuntimeException("Please commit or rollback current transaction");
        } else {
            this.currentTransaction = host.getFragmentManager().beginTransaction();
        }
    }

    /**
     * Commits the batch and closes it; the manager still executes the transaction asynchronously.
     */
    public void commit() {
        if (currentTransaction != null) {
            currentTransaction.commit();
            currentTransaction = null;
        } else {
            throw new RuntimeException("Please begin a new transaction first");
        }
    }

    /**
     * Chooses which fragments to re-activate when the host's view is built. If dispatchDestroyView
     * parked fragments in stackSaved, those come back: the current one is activated, the others
     * are parked, and stackSaved is emptied. Otherwise, when saved state exists, the ids stored by
     * dispatchSaveInstanceState are looked up through getFragment, which re-tracks them from the
     * manager, and they are handled the same way.
     */
    public void dispatchCreateView(Bundle savedInstanceState) {
        String id = getGlobalTag(getCurrentId());

        if (stackSaved.isEmpty()) {
            if (savedInstanceState != null) {
                // The same key that dispatchSaveInstanceState writes: the host class's simple name
                // plus ".tabs", for example "MainHost.tabs".
                String key = getHost().getClass().getSimpleName() + ".tabs";
                CharSequence[] tabs = savedInstanceState.getCharSequenceArray(key);
                if (tabs != null) {
                    for (CharSequence tab : tabs) {
                        Fragment fragment = getFragment((String) tab);
                        if (fragment != null) {
                            // Compared as global tags, since id already carries the prefix.
                            if (getGlobalTag((String) tab).equals(id)) {
                                makeActive(fragment);
                            } else {
                                makeInactive(fragment);
                            }
                        }
                    }
                }
            }
        } else {
            for (String key : stackSaved.keySet()) {
                Fragment fragment = stackSaved.get(key);
                if (fragment != null) {
                    if (key.equals(id)) {
                        makeActive(fragment);
                    } else {
                        makeInactive(fragment);
                    }
                }
            }
            // Cleared so that a later call, with no new back stack round trip, takes the
            // saved-state branch.
            stackSaved.clear();
        }
    }

    /**
     * The transactions the manager is executing (mTmpRecords) and those still waiting
     * (mPendingActions).
     */
    private Object[] getTransactions(FragmentManager fragmentManager) {
        List<Object> transactions = new ArrayList<Object>();
        for (String name : new String[] {"mTmpRecords", "mPendingActions"}) {
            List<?> list = (List<?>) accessField(fragmentManager, fragmentManager.getClass(), name);
            // Either list may be null in the manager, and it is then skipped.
            if (list != null) {
                transactions.addAll(list);
            }
        }
        return transactions.toArray();
    }

    /**
     * Unless finishing, every tracked fragment is removed from the manager. First, pending ops in
     * those transactions for tracked fragments the manager doesn't know yet are cut out of their
     * transactions. Those added by such ops are dropped from tracking instead of removed. Package
     * contexts and tracking are cleared in both cases.
     */
    public void dispatchDestroy(boolean finishing) {
        if (!finishing) {
            // A set copy, so the removals below don't go through the map's values view, and a
            // fragment tracked under two tags is handled once.
            Collection<Fragment> list = new HashSet(fragments.values());
            Collection<Fragment> garbage = new HashSet<Fragment>();

            FragmentManager fragmentManager = host.getFragmentManager();
            Object[] actions = getTransactions(fragmentManager);

            if (actions.length > 0) {
                // The command constants are read once, from the first transaction's class, and
                // used for every transaction.
                Class cls = null;
                int OP_ADD = 0;
                int OP_REPLACE = 0;
                for (Object action : actions) {
                    if (action != null) {
                        if (action instanceof FragmentTransaction) {
                            if (cls == null) {
                                cls = action.getClass();
                                OP_ADD = (Integer) accessField(action.getClass(), "OP_ADD");
                                OP_REPLACE = (Integer) accessField(action.getClass(), "OP_REPLACE");
                            }
                            FragmentTransaction transaction = (FragmentTransaction) action;
                            // mOps is the transaction's own list, so removing from it changes what
                            // the manager will run.
                            List<Object> ops = (List<Object>) accessField(transaction, cls, "mOps");
                            for (int i = 0; i < ops.size(); i++) {
                                Object op = ops.get(i);
                                Class<?> c = op.getClass();
                                Fragment fragment = (Fragment) accessField(op, c, "fragment");
                                // The fragment isn't in the fragment manager yet but is tracked here.
                                boolean inList = fragmentManager.findFragmentByTag(fragment
                                        .getTag()) == null;
                                boolean inPool = list.contains(fragment);
                                if (inList && inPool) {
                                    int cmdCode = (Integer) accessField(op, c, "cmd");
                                    // Only add and replace ops bring a fragment in, so only their
                                    // fragments are dropped from tracking; the other ops for such
                                    // a fragment are just cut.
                                    if (cmdCode == OP_ADD || cmdCode == OP_REPLACE) {
                                        garbage.add(fragment);
                                    }
                                    // remove operation properly
                                    ops.remove(i--);
                                }
                            }
                        }
                    }
                }
            }

            // The keys are copied to an array because the loop removes entries from the map.
            String[] keys = fragments.keySet().toArray(new String[fragments.size()]);
            for (String key : keys) {
                Fragment fragment = fragments.get(key);
                if (garbage.contains(fragment)) {
                    list.remove(fragment);
                    fragments.remove(key);
                }
            }

            // makeActive runs first so the manager's removeFragment finds the fragment in its
            // active list. The manager's removeFragment only marks the fragment, and this runs
            // outside its passes, so the fragment is taken down to its new state here.
            for (Fragment fragment : list) {
                makeActive(fragment);// make sure fragment in mActive
                invoke(fragmentManager, getMethod(fragmentManager.getClass(), "removeFragment",
                        Fragment.class), fragment);
                invoke(fragmentManager, getMethod(fragmentManager.getClass(),
                        "moveFragmentToExpectedState", Fragment.class), fragment);
            }
        }

        // Runs whether or not the activity is finishing, so after any destroy no fragment is
        // tracked and package contexts are created afresh.
        packageContexts.clear();
        fragments.clear();
    }

    /**
     * Acts only when the host itself is on the back stack. The host's state is saved into
     * mSavedFragmentState, then the transactions are searched for the one whose ops remove the
     * host (a replace has been expanded into removes by then).
     */
    public void dispatchDestroyView() {
        // isInBackStack is not public on Fragment, so it is found and called reflectively.
        boolean isInBackStack = (Boolean) invoke(host, getMethod(Fragment.class, "isInBackStack"));
        if (isInBackStack) {
            // XXX: save instance state for whole stack.
            Bundle savedFragmentState = new Bundle();
            // The host's own onSaveInstanceState fills a new bundle, which replaces whatever
            // mSavedFragmentState held before.
            host.onSaveInstanceState(savedFragmentState);
            assignField(host, Fragment.class, "mSavedFragmentState", savedFragmentState);

            FragmentManager fragmentManager = getHost().getFragmentManager();
            Object[] actions = getTransactions(fragmentManager);
            Class cls = null;
            int OP_REMOVE = 0;
            for (Object action : actions) {
                if (action instanceof FragmentTransaction) {
                    if (cls == null) {
                        cls = action.getClass();
                        OP_REMOVE = (Integer) accessField(cls, "OP_REMOVE");
                    }
                    List<Object> ops = (List<Object>) accessField(action, cls, "mOps");
                    // If several remove ops name the host, the last one wins.
                    int hostOp = -1;
                    for (int i = 0; i < ops.size(); i++) {
                        Object op = ops.get(i);
                        Class<?> c = op.getClass();
                        if ((Integer) accessField(op, c, "cmd") == OP_REMOVE
                                && accessField(op, c, "fragment") == getHost()) {
                            hostOp = i;
                        }
                    }
                    // The tracked fragments move with this back stack entry: each gets one more
                    // back stack nesting level, moves from fragments to stackSaved and leaves the
                    // manager, and the entry gets a remove op for it ahead of the host's, so that
                    // popping the entry, which runs its ops in reverse, adds it back after the
                    // host. The walk then stops.
                    if (hostOp > -1) {
                        // A snapshot of the values, because the loop removes entries from
                        // fragments.
                        Fragment[] fragments1 = fragments.values().toArray(new Fragment[fragments.size()]);
                        for (Fragment fragment : fragments1) {
                            int mBackStackNesting = (Integer) accessField(fragment, Fragment.class,
                                    "mBackStackNesting");
                            assignField(fragment, Fragment.class, "mBackStackNesting", mBackStackNesting + 1);

                            fragments.remove(fragment.getTag());
                            stackSaved.put(fragment.getTag(), fragment);

                            invoke(fragmentManager, getMethod(fragmentManager.getClass(), "removeFragment",
                                    Fragment.class), fragment);

                            // XXX: save status of removed fragments.
                            ops.add(hostOp, newOp(ops.get(0).getClass(), OP_REMOVE, fragment));
                        }
                        break;
                    }
                }
            }
        }
    }

    /** A transaction op of the given command for fragment. */
    private Object newOp(Class<?> opClass, int cmd, Fragment fragment) {
        try {
            java.lang.reflect.Constructor<?> constructor = opClass.getDeclaredConstructor(int.class, Fragment.class);
            constructor.setAccessible(true);
            return constructor.newInstance(cmd, fragment);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors the host's hidden state onto every tracked fragment, using one transaction per
     * fragment unless a batch is open; nothing happens once state is saved.
     */
    public void dispatchHiddenChanged(boolean hidden) {
        for (Fragment fragment : fragments.values()) {
            if (hidden) {
                hideFragment(fragment);
            } else {
                showFragment(fragment);
            }
        }
    }

    /**
     * Puts every tracked fragment back into the manager's lists. Clearing control makes the next
     * dispatchResume run the full pass that activates the current fragment.
     */
    public void dispatchPause(boolean finishing) {
        for (Fragment fragment : fragments.values()) {
            makeActive(fragment);// make sure fragment in mActive
        }
        control = false;
    }

    /**
     * Marks each tracked fragment that has arguments for one onRestart call, which restartFragment
     * makes the next time the fragment is activated. A fragment with null arguments gets no mark.
     */
    public void dispatchRestart() {
        for (Fragment fragment : fragments.values()) {
            Bundle arguments = fragment.getArguments();
            if (arguments != null) {
                arguments.putBoolean(this + ".restart", true);
            }
        }
    }

    /**
     * With control set, dispatchStart has already activated and restarted the current fragment, so
     * only the others are taken out of the menu and parked. With control clear, the current
     * fragment is activated and restarted here, and the rest are parked.
     */
    public void dispatchResume() {
        if (control) {
            String id = getGlobalTag(getCurrentId());

            for (String key : fragments.keySet()) {
                Fragment fragment = fragments.get(key);
                if (!key.equals(id)) {
                    // Turning menu visibility off keeps a parked fragment's options items out of
                    // the host's menu.
                    fragment.setMenuVisibility(false);
                    makeInactive(fragment);
                }
            }
        } else {
            String id = getGlobalTag(getCurrentId());

            for (String key : fragments.keySet()) {
                Fragment fragment = fragments.get(key);
                if (key.equals(id)) {
                    makeActive(fragment);
                    restartFragment(fragment);
                } else {
                    makeInactive(fragment);
                }
            }
        }
    }

    /**
     * Stores the tracked ids with the prefix stripped, so ".a" becomes "a", for dispatchCreateView
     * to read back. The prefix length is taken when saving, so a different globalId at restore
     * time maps the same ids to different tags.
     */
    public void dispatchSaveInstanceState(Bundle outState) {
        String key = getHost().getClass().getSimpleName() + ".tabs";
        List<String> tabs = new ArrayList<String>();
        for (String id : fragments.keySet()) {
            tabs.add(id.substring(globalTagPrefix.length()));
        }
        outState.putCharSequenceArray(key, tabs.toArray(new String[tabs.size()]));
    }

    /**
     * Activates and restarts the fragment under the current id and parks every other one, then
     * sets control so the following dispatchResume doesn't repeat this work.
     */
    public void dispatchStart() {
        String id = getGlobalTag(getCurrentId());

        for (String key : fragments.keySet()) {
            Fragment fragment = fragments.get(key);
            if (key.equals(id)) {
                makeActive(fragment);
                restartFragment(fragment);
            } else {
                makeInactive(fragment);
            }
        }
        control = true;
    }

    /**
     * Executes queued transactions now, including those produced by commit and doOperation.
     */
    public void executePendingTransactions() {
        host.getFragmentManager().executePendingTransactions();
    }

    /**
     * Reads mContainerId directly; a null fragment makes the read fail with a RuntimeException.
     */
    public int getContainerId(Fragment fragment) {
        return (Integer) accessField(fragment, Fragment.class, "mContainerId");
    }

    /**
     * The id is resolved with restore, so a fragment the manager knows but this manager doesn't
     * track yet is found and tracked.
     */
    public int getContainerId(String id) {
        return getContainerId(getFragment(id));
    }

    /**
     * A name of the form "package/Class" resolves to that package's context, so
     * "com.example.app/.Tab" gives the context of "com.example.app". A name without '/' uses the
     * host activity.
     */
    public Context getContext(String name) throws NameNotFoundException {
        int pos = name.indexOf('/');
        if (pos > -1) {
            return getContextByPackage(name.substring(0, pos));
        }
        return host.getActivity();
    }

    /**
     * Looks only in the tracked map; unlike getFragment, it never falls back to the manager.
     */
    public Fragment getCurrentFragment() {
        return fragments.get(getGlobalTag(currentId));
    }

    /**
     * @return Current {@link Fragment} id.
     */
    public String getCurrentId() {
        return currentId;
    }

    /**
     * @param id {@link Fragment} id.
     * @return Found {@link Fragment} or null.
     */
    public Fragment getFragment(String id) {
        return getFragment(id, true);
    }

    public int getFragmentCount() {
        return fragments.size();
    }

    public String getGlobalId() {
        return globalId;
    }

    public Fragment getHost() {
        return host;
    }

    /**
     * Hides the fragment through a transaction of its own, or through the open batch; nothing
     * happens once state is saved.
     */
    public void hideFragment(final Fragment fragment) {
        if (isStateSaved()) {
            return;
        }
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, Thread.currentThread().getName()
                    + ": " + this.getClass().getName() + " hideFragment(" + fragment + ")");
        }
        doOperation(new Operation() {
            @Override
            public void execute(FragmentTransaction transaction) {
                transaction.hide(fragment);
            }
        });
    }

    public void hideFragment(String id) {
        hideFragment(getFragment(id));
    }

    /**
     * Unlike the add overloads, which pass null, this gives the fragment an empty Bundle, so
     * dispatchRestart can mark it.
     */
    public Fragment loadFragment(String name) throws NameNotFoundException {
        return loadFragment(name, new Bundle());
    }

    /**
     * Builds the class name from name: after the '/', a leading '.' is appended to the package and
     * anything else is taken whole. So "com.example.app/.Tab" gives "com.example.app.Tab",
     * "com.example.app/org.x.Tab" gives "org.x.Tab", and a name without '/' is the class name
     * itself. Fragment.instantiate then loads it through that context's class loader.
     */
    public Fragment loadFragment(String name, Bundle arguments) throws NameNotFoundException {
        String className;
        Context context = getContext(name);
        int pos = name.indexOf('/');
        if (pos > -1) {
            String tmpName = name.substring(pos + 1);
            // An empty part after the '/' makes charAt throw StringIndexOutOfBoundsException.
            if (tmpName.charAt(0) == '.') {
                className = name.substring(0, pos) + tmpName;
            } else {
                className = tmpName;
            }
        } else {
            className = name;
        }
        Fragment fragment = Fragment.instantiate(context, className, arguments);

        // A fragment from another package gets its package context through a public
        // setPackageContext. If that method is missing, the error text lists the two members the
        // fragment must define.
        if (!getHost().getActivity().getPackageName().equals(context.getPackageName())) {
            // fragment in external APK.
            try {
                invoke(fragment, getAvailableMethod(fragment.getClass(), "setPackageContext",
                        Context.class), context);
            } catch (RuntimeException e) {
                if (e.getCause() instanceof NoSuchMethodException) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Pluggable fragment must implement two methods:\n");
                    sb.append("-----------------------------------------------------------------------------------------------------------\n");
                    sb.append("    private Context packageContext;\n");
                    sb.append("    public void setPackageContext(Context packageContext) {\n");
                    sb.append("        this.packageContext = packageContext;\n");
                    sb.append("    }\n");
                    sb.append("    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {\n");
                    sb.append("        if (packageContext != null) {\n");
                    sb.append("            return (LayoutInflater)packageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);\n");
                    sb.append("        }\n");
                    sb.append("        return getActivity().getLayoutInflater();\n");
                    sb.append("    }\n");
                    sb.append("-----------------------------------------------------------------------------------------------------------\n");
                    throw new RuntimeException(sb.toString());
                } else {
                    throw e;
                }
            }
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, Thread.currentThread().getName()
                    + ": " + this.getClass().getName() + " loadFragment(" + name + ", " + arguments
                    + ") " + fragment);
        }
        return fragment;
    }

    /**
     * Only a resumed fragment is taken back to STARTED and then parked, so later manager passes
     * leave it there; a fragment that isn't resumed is left as it is.
     */
    public void pauseFragment(Fragment fragment) {
        if (isStateSaved()) {
            return;
        }
        if (fragment.isResumed()) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, Thread.currentThread().getName()
                        + ": " + this.getClass().getName() + " pauseFragment(" + fragment + ")");
            }
            moveToState(fragment, (Integer) accessField(Fragment.class, "STARTED"), 0, 0);
            makeInactive(fragment);
        }
    }

    /**
     * With keepReference the fragment is only dropped from tracking, by its tag, and stays in the
     * manager unchanged. Otherwise it goes back into its active slot first, so the removal reaches
     * a parked fragment, then it is removed in a transaction and dropped from tracking. A null
     * fragment does nothing.
     */
    public void removeFragment(final Fragment fragment, boolean keepReference) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, Thread.currentThread().getName()
                    + ": " + this.getClass().getName() + " removeFragment(" + fragment + ", "
                    + keepReference + ")");
        }
        if (keepReference) {
            if (fragment != null) {
                fragments.remove(fragment.getTag());
            }
        } else {
            if (fragment != null) {
                doOperation(new Operation() {
                    @Override
                    public void execute(FragmentTransaction trasnaction) {
                        unpark(fragment);
                        trasnaction.remove(fragment);
                        fragments.remove(fragment.getTag());
                    }
                });
            }
        }
    }

    /**
     * Resolves the id without restoring from the manager, so an id that isn't tracked gives null,
     * and the removal does nothing.
     */
    public void removeFragment(String id, boolean keepReference) {
        if (keepReference) {
            fragments.remove(getGlobalTag(id));
        } else {
            removeFragment(getFragment(id, false), keepReference);
        }
    }

    /**
     * All removals share one transaction, or the open batch, and null entries are skipped.
     */
    public void removeFragments(boolean keepReference, final Fragment... fragmentsToRemove) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, Thread.currentThread().getName()
                    + ": " + this.getClass().getName() + " removeFragments(" + keepReference + ", "
                    + Arrays.toString(fragmentsToRemove) + ")");
        }
        if (keepReference) {
            for (Fragment fragment : fragmentsToRemove) {
                if (fragment != null) {
                    fragments.remove(fragment.getTag());
                }
            }
        } else {
            doOperation(new Operation() {
                @Override
                public void execute(FragmentTransaction trasnaction) {
                    for (Fragment fragment : fragmentsToRemove) {
                        if (fragment != null) {
                            unpark(fragment);
                            trasnaction.remove(fragment);
                            fragments.remove(fragment.getTag());
                        }
                    }
                }
            });
        }
    }

    /**
     * Unknown ids become null entries, which the fragment overload skips.
     */
    public void removeFragments(boolean keepReference, String... ids) {
        if (keepReference) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, Thread.currentThread().getName()
                        + ": " + this.getClass().getName() + " removeFragments(" + keepReference
                        + ", " + Arrays.toString(ids) + ")");
            }
            for (String id : ids) {
                fragments.remove(getGlobalTag(id));
            }
        } else {
            Fragment[] fragments = new Fragment[ids.length];
            int index = 0;
            for (String id : ids) {
                fragments[index++] = getFragment(id, false);
            }
            removeFragments(keepReference, fragments);
        }
    }

    /**
     * Brings an added fragment to RESUMED only while the activity is resumed and the fragment
     * isn't. The fragment is re-registered first so the manager treats it as active, and a pending
     * restart mark fires onRestart before the resume.
     */
    public void resumeFragment(Fragment fragment) {
        if (isStateSaved()) {
            return;
        }
        if (activityIsResumed() && !fragment.isResumed()
                && (Boolean) accessField(fragment, Fragment.class, "mAdded")) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, Thread.currentThread().getName()
                        + ": " + this.getClass().getName() + " resumeFragment(" + fragment + ")");
            }
            makeActive(fragment);// make sure fragment in mActive
            restartFragment(fragment);
            moveToState(fragment, (Integer) accessField(Fragment.class, "RESUMED"), 0, 0);
        }
    }

    /**
     * Drops the open batch without committing it, so the manager never runs its ops.
     */
    public void rollback() {
        if (currentTransaction != null) {
            this.currentTransaction = null;
        } else {
            throw new RuntimeException("Please begin a new transaction first");
        }
    }

    /**
     * Writes mArguments directly, which also works on a fragment that is already added, where
     * Fragment.setArguments refuses.
     */
    public void setArguments(Fragment fragment, Bundle arguments) {
        assignField(fragment, Fragment.class, "mArguments", arguments);
    }

    /**
     * Writes mContainerId directly, bypassing any transaction.
     */
    public void setContainerId(Fragment fragment, int containerId) {
        assignField(fragment, Fragment.class, "mContainerId", containerId);
    }

    /**
     * @param currentId {@link Fragment} id.
     */
    public void setCurrentId(String currentId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, Thread.currentThread().getName()
                    + ": " + this.getClass().getName() + " setCurrentId(" + currentId + ")");
        }
        this.currentId = currentId;
    }

    /**
     * Also resets the tag prefix: "g" gives prefix "g.", and id "a" then maps to "g.a". Tags
     * already tracked keep their old prefix.
     */
    public void setGlobalId(String globalId) {
        this.globalId = globalId;
        this.globalTagPrefix = globalId + ".";
    }

    /**
     * Shows the fragment through a transaction of its own, or through the open batch; nothing
     * happens once state is saved.
     */
    public void showFragment(final Fragment fragment) {
        if (isStateSaved()) {
            return;
        }
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, Thread.currentThread().getName()
                    + ": " + this.getClass().getName() + " showFragment(" + fragment + ")");
        }
        doOperation(new Operation() {
            @Override
            public void execute(FragmentTransaction transaction) {
                transaction.show(fragment);
            }
        });
    }

    public void showFragment(String id) {
        showFragment(getFragment(id));
    }

    /**
     * The Fragment fields that saveState copies and loadState writes back around the manager's
     * makeInactive. Each name must exist as a field declared on Fragment, or reading it throws.
     */
    private final static String[] FIELDS_TO_SAVE = new String[] {
        "mIndex",
        "mWho",
        "mAdded",
        "mRemoving",
        "mState",
        "mFromLayout",
        "mInLayout",
        "mRestored",
        "mBackStackNesting",
        "mFragmentManager",
        "mHost",
        "mChildFragmentManager",
        "mFragmentId",
        "mContainerId",
        "mTag",
        "mHidden",
        "mDetached",
        "mRetaining",
        "mLoaderManager",
        "mLoadersStarted",
        "mCheckedForLoaderManager",
    };
}
