/*
 * Holds shared constants for the naming layer: environment property prefixes, factory and context
 * class names, server-selection policy names, positions in an argument array, the java: namespace
 * roots, and the fixed names bound beneath them. All its fields are static final and the class
 * itself is final.
 */
package jeus.jndi;

public final class JNSConstants {

    /**
     * Prefixes that group environment property keys; "jeus.jndi.delegate" sits under "jeus.jndi".
     */
    public static final String PREFIX_JAVA_NAMING
            = "java.naming";

    public static final String PREFIX_JEUS_NAMING
            = "jeus.naming";

    public static final String PREFIX_JEUS_JNDI
            = "jeus.jndi";

    public static final String PREFIX_JEUS_JNDI_DELEGATE
            = "jeus.jndi.delegate";

    /**
     * Class names are kept as strings, as JNDI environment values such as
     * Context.INITIAL_CONTEXT_FACTORY expect.
     */
    public static final String JNS_CONTEXT_FACTORY =
            "jeus.jndi.JNSContextFactory";

    public static final String JNS_CONTEXT =
            "jeus.jndi.JNSContext";

    public static final String JEUS_CONTEXT_FACTORY =         
            "jeus.jndi.JEUSContextFactory";

    public static final String JNS_URL_PKG_PREFIX =
            "jeus.jndi.jns.url";

    /**
     * Selection policy names; they are matched as exact strings, so the spelling must stay as it
     * is.
     */
    public static final String LOCAL_LINK_PREFERRENCE_SELECTION = "locallinkPreference";

    public static final String ROUND_ROBIN_SELECTION = "roundrobin";

    public static final String RANDOM_SELECTION = "random";

    /**
     * String forms used for boolean environment values.
     */
    public static final String TRUEV = "true";

    public static final String FALSEV = "false";

    /**
     * Same key as the standard JNDI property for passing a CORBA ORB.
     */
    public static final String CORBA_ORB_KEY = "java.naming.corba.orb";
    
    /**
     * Index of first argument.
     */
    public static final int FIRST = 0;

    /**
     * Index of second argument.
     */
    public static final int SECOND = 1;

    /**
     * Index for remote object's event source.
     */
    public static final int EVENT_SOURCE = 2;

    /**
     * Index for new Binding.
     */
    public static final int NEW_BD = 3;

    /**
     * Index for old Binding.
     */
    public static final int OLD_BD = 4;

    /**
     * Index for attribute.
     */
    public static final int ATTRS = 5;

    /**
     * Index for attribute id.
     */
    public static final int ATTR_IDS = 6;

    /**
     * Index for modifiers.
     */
    public static final int MODS = 7;

    /**
     * Index for constraints.
     */
    public static final int CONS = 8;

    /**
     * Index for registered listner's id.
     */
    public static final int LISTENER_ID = 9;

    /**
     * Index for registered listner's type.
     */
    public static final int LISTENER_TYPE = 10;

    /**
     * Index for filter expression.
     */
    public static final int FILTER_EXPR = 11;

    /**
     * Index for filter args.
     */
    public static final int FILTER_ARGS = 12;

    /**
     * Index for event scope.
     */
    public static final int SCOPE = 13;

    /**
     * The indices above run from 0 to 13 with no gaps, so an array holding every slot needs a
     * length of 14.
     */
    public static final int DEFAULT_ITEM_LENGTH = 2;

    /**
     * java:
     */
    public static final String JAVA_CONTEXT_ROOT =
        "java:";  


    /**
     * java:global
     */
    public static final String JAVA_GLOBAL_CONTEXT_ROOT =
        "java:global";  

    /**
     * Evaluates to "java:global/env"; the app, module and comp variants below are built the same
     * way.
     */
    public static final String JAVA_GLOBAL_ENV_CONTEXT_ROOT =
        JAVA_GLOBAL_CONTEXT_ROOT+ "/env";

    /**
     * java:app
     */
    public static final String JAVA_APP_CONTEXT_ROOT =
        "java:app";   

    public static final String JAVA_APP_ENV_CONTEXT_ROOT =
        JAVA_APP_CONTEXT_ROOT + "/env";

    /**
     * java:module
     */
    public static final String JAVA_MODULE_CONTEXT_ROOT =
        "java:module";  

    public static final String JAVA_MODULE_ENV_CONTEXT_ROOT =
        JAVA_MODULE_CONTEXT_ROOT + "/env";

    /**
     * java:comp
     */
    public static final String JAVA_COMP_CONTEXT_ROOT =
        "java:comp";

    /**
     * Evaluates to "java:comp/env", the component environment naming context.
     */
    public static final String JAVA_COMP_ENV_CONTEXT_ROOT = 
         JAVA_COMP_CONTEXT_ROOT +"/env";

    /**
     * Standard Java EE names under which the application and module names can be looked up.
     */
    public static final String JAVA_APP_NAME_ATTR =
        "java:app/AppName";

    public static final String JAVA_MODULE_NAME_ATTR =
        "java:module/ModuleName";


    /**
     * Resource name markers.
     */
    public static final String RESOURCE = "!RESOURCE";
    /**
     * All three markers start with RESOURCE, so a startsWith test for RESOURCE also matches the
     * other two; check the longer markers first.
     */
    public static final String RESOURCE_APP = "!RESOURCE_APP";
    public static final String RESOURCE_MODULE = "!RESOURCE_MODULE";

    /**
     * Standard java:comp names for the UserTransaction, ORB and HandleDelegate objects.
     */
    public static final String USERTRANSACTION_URL = "java:comp/UserTransaction";
    public static final String ORB_URL = "java:comp/ORB";
    public static final String HANDLEDELEGATE_URL = "java:comp/HandleDelegate";

    /**
     * Names under which the EJB context and timer service are looked up.
     */
    public static final String EJBCONTEXT_URL = "java:comp/EJBContext";
    public static final String TIMERSERVICE_URL = "java:comp/TimerService";

     /**
      * @see javax.transaction.TransactionSynchronizationRegistry
      */
    public static final String TSR_URL = "java:comp/TransactionSynchronizationRegistry";

    /**
     * @see javax.validation.Validator
     * @see javax.validation.ValidatorFactory
     */
     
    public static final String BEAN_VALIDATOR_URL = "java:comp/Validator";
    /**
     * Standard names for the Bean Validation validator factory and the CDI BeanManager.
     */
    public static final String BEAN_VALIDATORFACTORY_URL= "java:comp/ValidatorFactory";
    
    public static final String BEAN_MANAGER_URL = "java:comp/BeanManager";

    /**
     * Names outside java:comp: a client UserTransaction name, plus transaction manager names under
     * java:/, java:appserver and java:wsit.
     */
    public static final String USERTRANSACTION_URL_FOR_CLIENT = "java:/UserTransaction";
    public static final String TRANSACTIONMANAGER_URL = "java:/TransactionManager";
    public static final String GLASSFISH_TRANSACTIONMANAGER_URL = "java:appserver/TransactionManager";
    public static final String WSIT_TRANSACTIONMANAGER_URL = "java:wsit/TransactionManager";

    /**
     * Name under which a UserWorkArea is looked up.
     */
    public static final String USERWORKAREA_URL = "java:comp/UserWorkArea";

    /**
     * Client URL scheme.
     */
    public static final String JEUS_URL = "jeus://";
}
