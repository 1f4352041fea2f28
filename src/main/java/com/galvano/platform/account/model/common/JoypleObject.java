/*
 * Builds models as dynamic proxies over a JSONObject. The handler answers getInnerJSONObject,
 * toString, hashCode and equals itself and sends annotated getters to read. read picks a
 * conversion from the getter's generic return type and recurses through create for nested models
 * and model lists. Nothing is cached, so each getter call reads the JSON again.
 */
package com.galvano.platform.account.model.common;

import com.galvano.platform.account.model.annotation.PropertyName;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A model of a server answer: each model is an interface whose getters read the JSON field named
 * by their PropertyName (a nested model, a list of models, or a plain value).
 */
public interface JoypleObject {
    JSONObject getInnerJSONObject();

    final class Factory {
        private Factory() {
        }

        /**
         * The model of type T over the given JSON.
         */
        public static <T extends JoypleObject> T create(final JSONObject json, final Class<T> type) {
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getInnerJSONObject")) return json;
                    if (method.getName().equals("toString")) return json.toString();
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    // Identity equality matches identityHashCode above, so two proxies over the
                    // same JSON are still unequal.
                    if (method.getName().equals("equals")) return proxy == args[0];
                    PropertyName name = method.getAnnotation(PropertyName.class);
                    return name == null ? null : read(json, name.value(), method.getGenericReturnType());
                }
            };
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
        }

        @SuppressWarnings("unchecked")
        private static Object read(JSONObject json, String field, Type type) {
            // Missing primitive fields give 0 or false rather than failing. Strings are coerced,
            // so {"n":"7"} read as an int gives 7.
            if (type == int.class) return json.optInt(field);
            if (type == long.class) return json.optLong(field);
            if (type == boolean.class) return json.optBoolean(field);
            if (type == double.class) return json.optDouble(field, 0);
            // isNull is checked first because optString would turn a missing field into an empty
            // string and a JSON null into "null".
            if (type == String.class) return json.isNull(field) ? null : json.optString(field);
            if (type instanceof Class && JoypleObject.class.isAssignableFrom((Class<?>) type)) {
                JSONObject inner = json.optJSONObject(field);
                return inner == null ? null : create(inner, (Class<? extends JoypleObject>) type);
            }
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
                JSONArray array = json.optJSONArray(field);
                if (array == null) return null;
                // The item type comes from the getter's type argument; for example,
                // List<JoypleDevice> gives JoypleDevice. Elements that are not objects are
                // skipped.
                Class<? extends JoypleObject> item = (Class<? extends JoypleObject>) ((ParameterizedType) type).getActualTypeArguments()[0];
                List<JoypleObject> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject element = array.optJSONObject(i);
                    if (element != null) list.add(create(element, item));
                }
                return list;
            }
            // Any other return type gets the raw JSON value, or null when the field is absent.
            return json.opt(field);
        }
    }
}
