package com.telvatec.common.payload;

import com.telvatec.common.protobuf.Iotapi;

/**
 * The class that defines how data payloads are templated for various outputs.
 */
public final class TemplateEngineConfig {
    private final Iotapi.TemplateEngine engineType;

    private final String template;

    /**
     * @param engineType The templating engine type (e.g. HANDLEBARS_ENGINE) or DEFAULT_ENGINE
     * @param template the template to use when building data messages. The format and tags are determined by the engineType
     */
    public TemplateEngineConfig(Iotapi.TemplateEngine engineType, String template) {
        this.engineType = engineType;
        this.template = template;
    }

    public Iotapi.TemplateEngine getEngineType() {
        return engineType;
    }

    public String getTemplate() {
        return template;
    }
}
