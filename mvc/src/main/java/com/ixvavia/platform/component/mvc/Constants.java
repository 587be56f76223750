/*
 * Builds the framework's directory layout as strings computed once, at class initialization, from
 * Framework.FRAMEWORK_HOME, and lists the file extensions for source and built artifacts. Each
 * path is concatenated from an earlier field, so the fields must stay in dependency order: reading
 * a field by simple name before its declaration does not compile. The path fields are not final,
 * so assigning a new value to one later does not update the paths already derived from it.
 */
package com.ixvavia.platform.component.mvc;

import com.ixvavia.platform.component.mvc.framework.Framework;

public class Constants {

    /**
     * If Framework.FRAMEWORK_HOME changes after this class is initialized, neither this field nor
     * any field below sees the change. For example, a home of /opt/fw gives LOGS_PATH
     * /opt/fw/logs.
     */
    public static String FRAMEWORK_HOME = Framework.FRAMEWORK_HOME;

    public static String LOGS_PATH = FRAMEWORK_HOME + "/logs";

    public static String FRAMEWORK_SHARED_LIB = FRAMEWORK_HOME + "/shared/lib";

    public static String FRAMEWORK_SHARED_CLASSES = FRAMEWORK_HOME + "/shared/classes";

    public static String MODULES_PATH = FRAMEWORK_HOME + "/modules";

    public static String APPLICATION_PATH = FRAMEWORK_HOME + "/applications";

    public static String WAR_PATH = FRAMEWORK_HOME + "/wars";

    public static String FRAMEWORK_CONFIG_PATH = FRAMEWORK_HOME + "/conf";

    public static String BUILD_PATH = FRAMEWORK_CONFIG_PATH + "/build";

    /**
     * This path nests two levels deep: with a home of /opt/fw it is
     * /opt/fw/conf/build/template.ear.
     */
    public static String BUILD_TEMPLATE_EAR_PATH = BUILD_PATH + "/template.ear";

    /**
     * Module-relative paths start with a slash so they can be appended straight to a module
     * directory, and MODULE_CONFIG becomes /src/conf.
     */
    public static String MODULE_SRC = "/src";

    public static String MODULE_TESTCASE = "/test";

    public static String MODULE_CONFIG = MODULE_SRC + "/conf";

    /**
     * These relative names are dotted, not slashed. MODULE_EVENT_RELATIVE is form.event and
     * MODULE_GRANT_RELATIVE is form.grant, both under form.
     */
    public static String MODULE_FORM_RELATIVE = "form";

    public static String MODULE_EVENT_RELATIVE = "form" + ".event";

    public static String MODULE_SCRIPT_RELATIVE = "form" + ".script";

    public static String MODULE_ENTITY_RELATIVE = "model";

    public static String MODULE_SERVICE_RELATIVIE = "service";

    public static String MODULE_TRANSPORT_RELATIVE = "transport";

    public static String MODULE_GRANT_RELATIVE = "form" + ".grant";

    public static String MODULE_DESIGNER_RELATIVE = "design";

    public static String UPLOAD_PATH = FRAMEWORK_HOME + "/upload";

    public static String FORMDESIGNER_PATH = FRAMEWORK_CONFIG_PATH + "/formdesigner";

    public static String FORMDESIGNER_COMPONENT_PATH = FORMDESIGNER_PATH + "/component";

    public static String FORMDESIGNER_COMPONENT_IMAGE_PATH = FORMDESIGNER_PATH + "/image";

    public static String FORMDESIGNER_JSP_TEMPLATE_PATH = FORMDESIGNER_PATH + "/jsptemplate";

    public static String FORMDESIGNER_FORMTEMPLATE_PATH = FORMDESIGNER_PATH + "/formtemplate";

    public static String FORMDESIGNER_JSP_TEMPLATE_COMMON = FORMDESIGNER_JSP_TEMPLATE_PATH + "/common";

    public static String FORMDESIGNER_TAG_TEMPLATE = FORMDESIGNER_PATH + "/tagtemplate";

    public static String INDEX_PATH = FRAMEWORK_HOME + "/_index";

    public static String LOGICDESIGNER_TEMPLATE_PATH = FRAMEWORK_CONFIG_PATH + "/logicdesigner/template";

    public static String LOGICDESIGNER_COMPONENT_PATH = FRAMEWORK_CONFIG_PATH + "/logicdesigner/component";

    public static String LOGICDESIGNER_ELEMENT_PATH = FRAMEWORK_CONFIG_PATH + "/logicdesigner/element";

    /**
     * This one lies under the _index directory in the home, not under conf like the other logic
     * designer paths.
     */
    public static String LOGICDESIGNER_INDEX_PATH = INDEX_PATH + "/logicdesigner";

    public static String ENTITYDESIGNER_PATH = FRAMEWORK_CONFIG_PATH + "/entitydesigner";

    public static String ENTITYDESIGNER_TEMPLATE_PATH = ENTITYDESIGNER_PATH + "/template";

    public static String ENTITYDESIGNER_COMMON_PATH = ENTITYDESIGNER_PATH + "/common";

    public static String JSDESIGNER_PATH = FRAMEWORK_CONFIG_PATH + "/jsdesigner";

    public static String JSDESIGNER_COMPONENT_PATH = JSDESIGNER_PATH + "/component";

    public static String JSDESIGNER_JS_PATH = JSDESIGNER_PATH + "/js";

    public static String JSDESIGNER_ELEMENT_PATH = JSDESIGNER_PATH + "/element";

    public static String JSDESIGNER_TEMPLATE_PATH = JSDESIGNER_PATH + "/template";

    public static String SUMMARYDESIGNER_PATH = FRAMEWORK_CONFIG_PATH + "/summarydesigner";

    public static String SUMMARYDESIGNER_XML_TEMPLATE_PATH = SUMMARYDESIGNER_PATH + "/template_xml";

    public static String SUMMARYDESIGNER_JSON_TEMPLATE_PATH = SUMMARYDESIGNER_PATH + "/template_json";

    public static String SUMMARYDESIGNER_CONFIG_PATH = SUMMARYDESIGNER_PATH + "/config";

    public static String CORE_CONFIG_PATH = FRAMEWORK_CONFIG_PATH + "/core";

    public static String CORE_CONFIG_FILE = CORE_CONFIG_PATH + "/core-config.xml";

    public static String LOG_FILE = CORE_CONFIG_PATH + "/log.xml";

    /**
     * This is not the same value as LOGS_PATH, because it lies under conf: a home of /opt/fw gives
     * /opt/fw/conf/logs.
     */
    public static String LOG_PATH = FRAMEWORK_CONFIG_PATH + "/logs"; // 框架日志文件路径

    /**
     * From here on the fields are final compile-time constants, so their values are inlined into
     * the classes that use them. Each *_SRC extension pairs with a *_BIN one for the built form,
     * for example .formx with .jsp.
     */
    public static final String EXTENSION_DATAMODEL_SRC = ".modelx";

    /**
     * The data model, biz and action binary extensions are all .class, so the extension alone
     * cannot tell those outputs apart.
     */
    public static final String EXTENSION_DATAMODEL_BIN = ".class";

    public static final String EXTENSION_FORM_SRC = ".formx";

    public static final String EXTENSION_FORM_BIN = ".jsp";

    public static final String EXTENSION_JS_SRC = ".jsx";

    public static final String EXTENSION_JS_BIN = ".js";

    public static final String EXTENSION_FUNC_GRANT = ".fgx";

    public static final String EXTENSION_DATA_GRANT = ".dgx";

    public static final String EXTENSION_BIZ_SRC = ".bizx";

    public static final String EXTENSION_BIZ_BIN = ".class";

    public static final String EXTENSION_ACTION_SRC = ".actionx";

    public static final String EXTENSION_ACTION_BIN = ".class";

    public static final String EXTENSION_WORKFLOW_SRC = ".workflowx";

    public static final String EXTENSION_WORKFLOW_BIN = ".workflow";

    public static final String EXTENSION_BIZFLOW_CONFIG = ".srvx";

    public static final String EXTENSION_PROPERTY_CONFIG = ".properties";

    public static final String EXTENSION_TRANSPORT_SRC = ".transportx";

    public static final String EXTENSION_TRANSPORT_BIN = ".transport";

    public static final String EXTENSION_XML = ".xml";

    public static final String EXTENSION_TESTCASE_SRC = ".testcasex";

    public static final String EXTENSION_TESTCASE_SERIAL = ".testcase";

    public static final String EXTENSION_TESTCASE_RESULT = ".data";

    public static final String EXTENSION_METHOD_REFERANCE = ".smap";

    public static final String EXTENSION_APPLICATION = ".application";

    public static final String EXTENSION_VERSION = ".version";

    public static final String EXTENSION_DESIGNER = ".sdx";

    public static final String EXTENSION_MENU_TREE = ".menutree";

    /**
     * This is a database name, not a path or an extension.
     */
    public static final String MONGO_PUBLISH_DB = "pub";
}
