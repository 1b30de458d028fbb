/*
 * Binds an object's annotated fields and methods to the views of an inflated layout by reflection.
 * For each class a Binding is built once and cached: createBinding collects @PIView fields and the
 * @PIMethod or @PIMenuMethod methods whose names start with a known prefix, and resolveIds turns
 * each member's name into an id. inflate then runs bindFields, invokeSetups and attachListeners
 * against the new view tree. setNativeOnMenuItemClicks uses the menu entries of the same cached
 * Binding. loadBundle works apart from the binding and fills @PIArg fields from a Bundle,
 * converting numbers to the field's type.
 */
package com.lorretor.android.powerinflater.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.util.FZLog;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inflates a layout for a view, fragment or any object and binds its @PIView fields and @PIMethod
 * methods. Ids are resolved per name X (first letter lower case): an explicit id; else the explicit
 * id another member of the same name X carries; else R.id.X; else R.id.x_in_snake_case. Fields and
 * methods of superclasses are bound too.
 */
public class PowerInflater {
    private static final String TAG = "PowerInflater";

    private static final String SETUP = "setup";
    private static final String ON_CLICK = "onClick";
    private static final String ON_CHECKED_CHANGED = "onCheckedChanged";
    private static final String ON_ITEM_SELECTED = "onItemSelected";
    private static final String ON_MENU_ITEM_CLICK = "onMenuItemClick";
    /**
     * prefixOf returns the first entry that matches, so this order decides between prefixes where
     * one begins with another.
     */
    private static final String[] PREFIXES = {SETUP, ON_CLICK, ON_CHECKED_CHANGED, ON_ITEM_SELECTED, ON_MENU_ITEM_CLICK};

    /**
     * Keyed by the target's runtime class; nothing in this class removes entries, and every access
     * synchronizes on the map itself in getBinding.
     */
    private static final Map<Class<?>, Binding> sBindings = new HashMap<>();

    // **********************************************************************
    // Public API
    // **********************************************************************

    /**
     * A ViewGroup target gets the layout inflated into itself and is returned; any other target
     * (a fragment) gets a new root view back. Fields are bound first, then the setup methods run,
     * then the listeners are attached, so setups that change a view's state fire no handler.
     */
    public static View inflate(final Object target, final Context context, final int layout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root;
        if (target instanceof ViewGroup) {
            // With attachToRoot true, LayoutInflater returns the parent, here the target itself,
            // so id lookups search the whole target including children it already had.
            root = inflater.inflate(layout, (ViewGroup) target, true);
        } else {
            // Without a parent the new view is returned unattached, for the caller to place.
            root = inflater.inflate(layout, null, false);
        }

        // Built on the first call for this class and reused afterwards; the order of the three
        // calls below matters.
        Binding binding = getBinding(target.getClass(), context);
        binding.bindFields(target, root);
        binding.invokeSetups(target, root);
        binding.attachListeners(target, root);
        return root;
    }

    /**
     * Runs the setup methods again on an existing view tree (e.g. after saved state was restored).
     */
    public static void invokeSetupMethods(final Object target, final Activity activity, final View root) {
        if (root == null) {
            return;
        }
        // Reuses the cached Binding, so the ids are the ones resolved when this class was first
        // bound.
        getBinding(target.getClass(), activity).invokeSetups(target, root);
    }

    /**
     * Attaches each onMenuItemClick&lt;Name&gt; handler (@PIMenuMethod or @PIMethod) to the menu item
     * of its id. The handler takes no parameter or the MenuItem; the click counts as handled.
     */
    public static void setNativeOnMenuItemClicks(final Object target, final Activity activity, final Menu menu) {
        if (menu == null) {
            return;
        }
        // Each entry's id was resolved once; items missing from this particular menu are skipped
        // without a log.
        for (final Bound bound : getBinding(target.getClass(), activity).menus) {
            MenuItem item = menu.findItem(bound.id);
            if (item == null) {
                continue;
            }
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Method method = (Method) bound.member;
                    // The arity is checked on each click; a one-parameter handler gets the clicked
                    // MenuItem, and a parameter of another type ends in the
                    // IllegalArgumentException that invoke logs.
                    if (method.getParameterTypes().length == 0) {
                        invoke(method, target);
                    } else {
                        invoke(method, target, menuItem);
                    }
                    // Returning true consumes the click, so the Activity's onOptionsItemSelected
                    // is not called for this item.
                    return true;
                }
            });
        }
    }

    /**
     * Fills the @PIArg fields from the arguments; a null bundle counts as empty. Numbers are
     * converted to the field's number type.
     */
    public static void loadBundle(final Object target, final Bundle bundle) {
        // Same class chain as Bundler, subclass first.
        for (Class<?> c = target.getClass(); Bundler.isOwnClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                PIArg arg = field.getAnnotation(PIArg.class);
                if (arg == null) {
                    continue;
                }
                // An empty argName makes the field name the key; e.g. @PIArg(argName = "user_id")
                // on a field userId reads the key user_id.
                String key = arg.argName().length() > 0 ? arg.argName() : field.getName();
                // A missing required key throws even when the whole bundle is null; an optional
                // field keeps its current value.
                if (bundle == null || !bundle.containsKey(key)) {
                    if (arg.required()) {
                        throw new IllegalArgumentException("Missing required argument " + key + " for " + c.getSimpleName());
                    }
                    continue;
                }
                Object value = bundle.get(key);
                // A present key with a null value throws only under nonNull; otherwise null
                // reaches setFieldValue, which leaves a primitive field untouched.
                if (value == null && arg.nonNull()) {
                    throw new IllegalArgumentException("Argument " + key + " for " + c.getSimpleName() + " is null");
                }
                setFieldValue(target, field, value);
            }
        }
    }

    // **********************************************************************
    // Binding
    // **********************************************************************

    private static class Bound {
        /**
         * The Field or Method this entry binds; setAccessible was already called on it in
         * createBinding.
         */
        final AccessibleObject member;
        final String prefix;
        /**
         * Member name with the prefix removed and the first letter lower-cased, e.g.
         * onClickSaveButton gives saveButton; this is the key for id resolution.
         */
        final String name;
        /**
         * Id from the annotation, 0 when none was given.
         */
        final int explicitId;
        /**
         * Set once by resolveIds before the Binding is cached; 0 means no id was found, and such
         * an entry never finds a view.
         */
        int id;

        Bound(AccessibleObject member, String prefix, String name, int explicitId) {
            this.member = member;
            this.prefix = prefix;
            this.name = name;
            this.explicitId = explicitId;
        }
    }

    /**
     * One per bound class: fields, view methods and menu handlers each kept in their own list.
     */
    private static class Binding {
        final List<Bound> fields = new ArrayList<>();
        final List<Bound> methods = new ArrayList<>();
        final List<Bound> menus = new ArrayList<>();

        void bindFields(Object target, View root) {
            for (Bound bound : this.fields) {
                Field field = (Field) bound.member;
                // An unresolved id yields null, which is still written, so the field is cleared
                // rather than left holding an old view.
                View view = bound.id != 0 ? root.findViewById(bound.id) : null;
                // A view the field can't hold leaves the field as it was; null passes because it
                // fits any reference type.
                if (view != null && !field.getType().isInstance(view)) {
                    FZLog.e(TAG, field.getName() + " can't hold a " + view.getClass().getSimpleName());
                    continue;
                }
                try {
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    FZLog.throwable(TAG, e);
                }
            }
        }

        void invokeSetups(Object target, View root) {
            for (Bound bound : this.methods) {
                // Only setup entries act here; a setup whose view is missing from this tree is
                // skipped silently, and one whose parameter doesn't fit is logged by fits.
                View view = bound.prefix.equals(SETUP) ? findView(root, bound) : null;
                if (view != null) {
                    Method method = (Method) bound.member;
                    if (fits(method, view)) {
                        invoke(method, target, view);
                    }
                }
            }
        }

        void attachListeners(final Object target, View root) {
            for (Bound bound : this.methods) {
                // Setup entries pass through too but match no branch below; onItemSelected on a
                // view that is not an AdapterView is skipped without a log.
                View view = findView(root, bound);
                if (view == null) {
                    continue;
                }
                final Method method = (Method) bound.member;
                if (bound.prefix.equals(ON_CLICK)) {
                    attachClick(target, method, view);
                } else if (bound.prefix.equals(ON_CHECKED_CHANGED)) {
                    attachCheckedChange(target, method, view);
                } else if (bound.prefix.equals(ON_ITEM_SELECTED) && view instanceof AdapterView) {
                    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            // The handler receives the AdapterView and the position; the row view
                            // and the row id are not passed on.
                            invoke(method, target, parent, position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // -1 stands for no selection, so the same handler sees both cases.
                            invoke(method, target, parent, -1);
                        }
                    });
                }
            }
        }

        /**
         * Same null-for-zero rule as bindFields.
         */
        private static View findView(View root, Bound bound) {
            return bound.id != 0 ? root.findViewById(bound.id) : null;
        }
    }

    private static void attachClick(final Object target, final Method method, View view) {
        // A one-parameter handler gets the clicked view; any other count is called with no
        // arguments, which invoke logs as an IllegalArgumentException when the handler has two or
        // more.
        final boolean withView = method.getParameterTypes().length == 1;
        // A view of the wrong type gets no listener at all, and fits logs why.
        if (withView && !fits(method, view)) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (withView) {
                    invoke(method, target, v);
                } else {
                    invoke(method, target);
                }
            }
        });
    }

    /**
     * Works on any view with a public setOnCheckedChangeListener(OnCheckedChangeListener), also
     * composite views that pass on their inner button's changes.
     */
    private static void attachCheckedChange(final Object target, final Method method, View view) {
        try {
            // Looked up on the runtime class, so any view with this exact public method qualifies,
            // not only CompoundButton subclasses.
            Method setter = view.getClass().getMethod("setOnCheckedChangeListener", CompoundButton.OnCheckedChangeListener.class);
            setter.invoke(view, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    invoke(method, target, button, isChecked);
                }
            });
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            FZLog.e(TAG, method.getName() + ": " + view.getClass().getSimpleName() + " has no checked state");
        }
    }

    /**
     * True only for exactly one parameter that accepts the view; e.g. setupTitle(TextView) fits a
     * TextView or an EditText but not an ImageView. Every false is logged.
     */
    private static boolean fits(Method method, View view) {
        Class<?>[] params = method.getParameterTypes();
        if (params.length == 1 && params[0].isInstance(view)) {
            return true;
        }
        FZLog.e(TAG, method.getName() + " doesn't take a " + view.getClass().getSimpleName());
        return false;
    }

    /**
     * The whole reflective build runs under the lock, so two threads can't build and cache
     * competing bindings for one class.
     */
    private static Binding getBinding(Class<?> type, Context context) {
        synchronized (sBindings) {
            Binding binding = sBindings.get(type);
            if (binding == null) {
                // The context matters only for this first build; later calls with another context
                // reuse the ids resolved here.
                binding = createBinding(type, context != null ? context : GlobalContext.getContext());
                sBindings.put(type, binding);
            }
            return binding;
        }
    }

    private static Binding createBinding(Class<?> type, Context context) {
        Binding binding = new Binding();
        // Filled across the whole class walk, not per class, so a signature taken in a subclass
        // blocks the same signature in every superclass.
        Set<String> overridden = new HashSet<>();
        for (Class<?> c = type; Bundler.isOwnClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                PIView view = field.getAnnotation(PIView.class);
                if (view != null) {
                    field.setAccessible(true);
                    binding.fields.add(new Bound(field, "", field.getName(), view.id()));
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                PIMethod piMethod = method.getAnnotation(PIMethod.class);
                PIMenuMethod menuMethod = method.getAnnotation(PIMenuMethod.class);
                String prefix = prefixOf(method.getName());
                // Needs an annotation and a known prefix followed by an upper-case letter; an
                // annotated method named e.g. handleClick is ignored without a log.
                if ((piMethod == null && menuMethod == null) || prefix == null) {
                    continue;
                }
                // An overriding method already bound from the subclass is not bound twice.
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                // Private methods can't be overridden, so a private method with a signature
                // already seen is still bound alongside the other.
                if (!Modifier.isPrivate(method.getModifiers()) && !overridden.add(signature)) {
                    continue;
                }
                method.setAccessible(true);
                // @PIMenuMethod's menuId wins when a method carries both annotations.
                int explicitId = menuMethod != null ? menuMethod.menuId() : piMethod.id();
                // E.g. onCheckedChangedWifiSwitch gives prefix onCheckedChanged and name
                // wifiSwitch.
                String name = lowerFirst(method.getName().substring(prefix.length()));
                Bound bound = new Bound(method, prefix, name, explicitId);
                (prefix.equals(ON_MENU_ITEM_CLICK) ? binding.menus : binding.methods).add(bound);
            }
        }

        // Fields and view methods are resolved as one list, so an explicit id on one is shared by
        // a same-named member of the other, e.g. @PIView(id = ...) title also routes onClickTitle.
        List<Bound> views = new ArrayList<>(binding.fields);
        views.addAll(binding.methods);
        resolveIds(views, context);
        // Menu entries share explicit ids only among themselves.
        resolveIds(binding.menus, context);
        return binding;
    }

    private static void resolveIds(List<Bound> bounds, Context context) {
        // Maps a name to its explicit id; when several members of one name give different ids, the
        // last in the list wins for members of that name without an id of their own.
        Map<String, Integer> explicit = new HashMap<>();
        for (Bound bound : bounds) {
            if (bound.explicitId != 0) {
                explicit.put(bound.name, bound.explicitId);
            }
        }
        // E.g. name saveButton with no explicit id anywhere: R.id.saveButton is tried, then
        // R.id.save_button.
        for (Bound bound : bounds) {
            if (bound.explicitId != 0) {
                bound.id = bound.explicitId;
            } else if (explicit.containsKey(bound.name)) {
                bound.id = explicit.get(bound.name);
            } else {
                bound.id = idByName(context, bound.name);
                // getIdentifier returns 0 when no resource of that name exists.
                if (bound.id == 0) {
                    bound.id = idByName(context, snakeCase(bound.name));
                }
            }
        }
    }

    /**
     * A null context leaves the id at 0, so the member binds to no view.
     */
    private static int idByName(Context context, String name) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    // **********************************************************************
    // Helpers
    // **********************************************************************

    private static String prefixOf(String methodName) {
        for (String prefix : PREFIXES) {
            // The character after the prefix must be upper case, so setupTitle matches but
            // setupper and a bare setup do not.
            if (methodName.length() > prefix.length() && methodName.startsWith(prefix)
                    && Character.isUpperCase(methodName.charAt(prefix.length()))) {
                return prefix;
            }
        }
        return null;
    }

    private static String lowerFirst(String name) {
        // The suffix is never empty, since prefixOf only matches names longer than the prefix.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Each upper-case letter becomes an underscore and its lower case: saveButton2 gives
     * save_button2.
     */
    private static String snakeCase(String name) {
        StringBuilder builder = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                builder.append('_').append(Character.toLowerCase(c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Errors thrown by the handler itself pass through unchanged.
     */
    private static void invoke(Method method, Object target, Object... args) {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A checked exception from the handler can't be rethrown as it is and is wrapped in a
            // RuntimeException below.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            FZLog.e(TAG, method.getName() + ": " + e);
        }
    }

    private static void setFieldValue(Object target, Field field, Object value) {
        Class<?> type = field.getType();
        // Only numbers the field can't take as they are get converted; e.g. an Integer 5 for a
        // long field becomes 5L, and a Long 3000000000 for an int field narrows to -1294967296.
        if (value instanceof Number && !type.isInstance(value)) {
            value = convertNumber((Number) value, type);
        }
        // Null for a primitive field is dropped, keeping the field's current value.
        if (value == null && type.isPrimitive()) {
            return;
        }
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            FZLog.e(TAG, "Argument " + field.getName() + " doesn't fit: " + e);
        }
    }

    private static Object convertNumber(Number number, Class<?> type) {
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        if (type == short.class || type == Short.class) {
            return number.shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        }
        // Any other field type, e.g. BigDecimal or String, gets the number unchanged and field.set
        // decides whether it fits.
        return number;
    }
}
