package com.telvatec.common.payload;

import com.telvatec.common.protobuf.Iotapi;

import java.text.ParseException;

/**
 * Factory to create the appropriate ITemplateEngine from the configuration and message.
 */
public class TemplateEngineFactory {
    /**
     *
     * @param engineType code of the templating engine to construct.
     * @param template The string to provide the template
     * @return A templating engine for the provided data
     * @throws ParseException if the template failed to parse or the engine type is not recognized.
     */
    public static ITemplateEngine create(Iotapi.TemplateEngine engineType, String template) throws ParseException {
        if (engineType == Iotapi.TemplateEngine.DEFAULT_ENGINE) {
            return new Payload(template);
        } else if (engineType == Iotapi.TemplateEngine.HANDLEBARS_ENGINE) {
            return new HandlebarsTemplating(template);
        }
        assert (false) : "Unrecognized template engine type";
        throw new ParseException("Unknown error parsing template", 1);
    }
}
