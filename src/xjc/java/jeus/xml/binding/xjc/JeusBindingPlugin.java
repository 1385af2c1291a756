/*
 * Extends the xjc code generator with one pass over every generated class. For each declared
 * property it may add a list setter and a getDefaultX method, whose value comes from defaultValue.
 * Each class then gets cloneType and a typed clone method, both delegating to a static helper
 * class. It also gets equals and hashCode built from every non-static field, chained to the
 * superclass's when the class has a generated superclass.
 */
package jeus.xml.binding.xjc;

import com.sun.codemodel.JClass;
import com.sun.codemodel.JCodeModel;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JExpression;
import com.sun.codemodel.JFieldVar;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JMod;
import com.sun.codemodel.JVar;
import com.sun.tools.xjc.Options;
import com.sun.tools.xjc.Plugin;
import com.sun.tools.xjc.model.CAttributePropertyInfo;
import com.sun.tools.xjc.model.CElementPropertyInfo;
import com.sun.tools.xjc.model.CPropertyInfo;
import com.sun.tools.xjc.model.CTypeRef;
import com.sun.tools.xjc.outline.ClassOutline;
import com.sun.tools.xjc.outline.FieldOutline;
import com.sun.tools.xjc.outline.Outline;

import com.sun.xml.xsom.XmlString;

import org.xml.sax.ErrorHandler;

/**
 * The build's own xjc plugin (option -Xjeus). On every generated class of the server's
 * configuration model it adds what xjc does not make: the JeusBindingInterface superinterface,
 * <code>getDefaultX()</code> for each property with a schema default, a setter for each list, <code>cloneType()</code>,
 * <code>cloneXxx()</code>
 * and value equality.
 */
public class JeusBindingPlugin extends Plugin {
    /**
     * The generated code calls static helpers of this class by name: cloneType, valueEquals and
     * valueHash.
     */
    private static final String SUPPORT = "jeus.xml.binding.util.JeusBindingSupport";

    @Override
    public String getOptionName() {
        return "Xjeus";
    }

    @Override
    public String getUsage() {
        return "  -Xjeus            :  defaults, clone, value equality and JeusBindingInterface";
    }

    @Override
    public boolean run(Outline outline, Options opt, ErrorHandler errorHandler) {
        JCodeModel model = outline.getCodeModel();
        JClass support = model.ref(SUPPORT);
        for (ClassOutline co : outline.getClasses()) {
            JDefinedClass c = co.implClass;
            c._implements(model.ref("jeus.xml.binding.util.JeusBindingInterface"));
            for (FieldOutline fo : co.getDeclaredFields()) {
                CPropertyInfo property = fo.getPropertyInfo();
                // The field is looked up by the property's private name. When none matches, no
                // list setter is made.
                JFieldVar field = c.fields().get(property.getName(false));
                // The added setter stores the given list itself in the field, so later changes to
                // that list show through the object.
                if (property.isCollection() && field != null) {
                    JMethod setter = c.method(JMod.PUBLIC, model.VOID, "set" + property.getName(true));
                    setter.body().assign(JExpr.refthis(field.name()), setter.param(field.type(), "value"));
                }
                // A property whose schema gives no default gets no getDefaultX method. For a
                // property timeout with default 30, the class gets getDefaultTimeout() returning
                // that constant.
                JExpression value = defaultValue(outline, property);
                if (value != null) {
                    JMethod m = c.method(JMod.PUBLIC, fo.getRawType(), "getDefault" + property.getName(true));
                    m.body()._return(value);
                }
            }
            JMethod cloneType = c.method(JMod.PUBLIC, Object.class, "cloneType");
            cloneType._throws(model.ref("javax.xml.bind.JAXBException"));
            cloneType.body()._return(support.staticInvoke("cloneType").arg(JExpr._this()));
            // The method is named after the class, so FooType gets cloneFooType(). It only casts
            // what cloneType returns.
            JMethod clone = c.method(JMod.PUBLIC, c, "clone" + c.name());
            clone._throws(model.ref("javax.xml.bind.JAXBException"));
            clone.body()._return(JExpr.cast(c, JExpr.invoke(cloneType)));

            JMethod equals = c.method(JMod.PUBLIC, model.BOOLEAN, "equals");
            JVar other = equals.param(Object.class, "object");
            equals.body()._if(other.eq(JExpr._this()))._then()._return(JExpr.TRUE);
            // A null argument is unequal, and so is one of a different runtime class, so a
            // subclass instance never equals an instance of its superclass.
            equals.body()._if(other.eq(JExpr._null()).cor(JExpr.invoke("getClass").ne(other.invoke("getClass"))))
                    ._then()._return(JExpr.FALSE);
            // With a generated superclass, the comparison starts from super.equals and the hash
            // from super.hashCode, so inherited fields count too. Otherwise they start from true
            // and 0.
            JExpression same = co.getSuperClass() == null ? JExpr.TRUE : JExpr._super().invoke("equals").arg(other);
            JVar that = equals.body().decl(c, "that", JExpr.cast(c, other));
            JInvocation hash = support.staticInvoke("valueHash");
            hash.arg(co.getSuperClass() == null ? JExpr.lit(0) : JExpr._super().invoke("hashCode"));
            // Each instance field is compared with valueEquals and passed to valueHash in the same
            // loop, so equals and hashCode see the same fields. Static fields are skipped.
            for (JFieldVar field : c.fields().values()) {
                if ((field.mods().getValue() & JMod.STATIC) != 0) {
                    continue;
                }
                same = same.cand(support.staticInvoke("valueEquals").arg(JExpr.refthis(field.name())).arg(that.ref(field)));
                hash.arg(JExpr.refthis(field.name()));
            }
            equals.body()._return(same);
            c.method(JMod.PUBLIC, model.INT, "hashCode").body()._return(hash);
        }
        return true;
    }

    /**
     * An element property takes the default of its first type reference that has one. That
     * default's text becomes a constant of the reference's target type. An attribute property
     * computes its default expression. Any other property gives null.
     */
    private static JExpression defaultValue(Outline outline, CPropertyInfo property) {
        if (property instanceof CElementPropertyInfo) {
            for (CTypeRef ref : ((CElementPropertyInfo) property).getTypes()) {
                if (ref.getDefaultValue() != null) {
                    return ref.getTarget().createConstant(outline, new XmlString(ref.getDefaultValue()));
                }
            }
        } else if (property instanceof CAttributePropertyInfo && property.defaultValue != null) {
            return property.defaultValue.compute(outline);
        }
        return null;
    }
}
