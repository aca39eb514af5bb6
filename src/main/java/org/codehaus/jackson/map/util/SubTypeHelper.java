/*
 * Gathers the named subtypes of an annotated type for polymorphic handling. It starts from the
 * subtypes the introspector declares on the base, then walks their own declared subtypes
 * transitively. Each type is kept once, and the base type is appended at the end. With no declared
 * subtypes, a class that has a type name yields a list holding just itself; otherwise the result
 * is null.
 */
package org.codehaus.jackson.map.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.MapperConfig;
import org.codehaus.jackson.map.introspect.Annotated;
import org.codehaus.jackson.map.introspect.AnnotatedClass;
import org.codehaus.jackson.map.jsontype.NamedType;

public class SubTypeHelper
{
    /**
     * Shared instance that lets the static entry point call the protected expansion method.
     */
    public static final SubTypeHelper instance = new SubTypeHelper();

    private SubTypeHelper() {
    }

    public static List<NamedType> collectAndResolveSubtypes(Annotated base,
                                                            MapperConfig<?> config,
                                                            AnnotationIntrospector ai)
    {
        List<NamedType> resolved = null;
        Collection<NamedType> subtypes = ai.findSubtypes(base);
        AnnotatedClass curr;
        if (base instanceof AnnotatedClass) {
            curr = (AnnotatedClass) base;
        } else {
            curr = null;
        }
        // The null and empty cases drop to the single-type fallback.
        if (subtypes != null && !subtypes.isEmpty()) {
            resolved = instance._collectAndResolve(curr, config, ai, subtypes);
        }
        else if (curr != null) {
            String name = ai.findTypeName(curr);
            if (name != null) {
                resolved = new ArrayList<NamedType>();
                resolved.add(new NamedType(curr.getRawType(), name));
            }
        }
        return resolved;
    }

    /**
     * Helper method used to expand subtype information from given
     * starting point.
     */
    protected List<NamedType> _collectAndResolve(AnnotatedClass rootType,
                                                 MapperConfig<?> config,
                                                 AnnotationIntrospector ai,
                                                 Collection<NamedType> subtypeList)
    {
        // Work list and seen set start with the same entries; seen stops cycles and repeats.
        HashSet<NamedType> seen = new HashSet<NamedType>(subtypeList);
        ArrayList<NamedType> subtypes = new ArrayList<NamedType>(subtypeList);
        NamedType rootNamedType;
        if (rootType == null) {
            rootNamedType = null;
        } else {
            // The root's name may be null when it has none.
            rootNamedType = new NamedType(rootType.getRawType(), ai.findTypeName(rootType));
        }
        if (rootNamedType != null) {
            // Adding the root to seen first keeps a subtype that lists the root from queueing it
            // early. The root is appended once at the end instead.
            seen.add(rootNamedType);
        }
        // start from given set
        for (int i = 0; i < subtypes.size(); ++i) {
            NamedType type = subtypes.get(i);
            AnnotatedClass ac = AnnotatedClass.constructWithoutSuperTypes(type.getType(), ai, config);
            if (!type.hasName()) {
                // Unnamed entries are named in place, which changes the NamedType objects the
                // caller passed in.
                type.setName(ai.findTypeName(ac));
            }
            List<NamedType> moreTypes = ai.findSubtypes(ac);
            if (moreTypes != null) {
                for (NamedType t2 : moreTypes) {
                    if (seen.add(t2)) { // new subtype, queue up
                        subtypes.add(t2);
                    }
                }
            }
        }
        if (rootNamedType != null) {
            subtypes.add(rootNamedType);
        }
        return subtypes;
    }
}
