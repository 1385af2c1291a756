package jeus.xml.util;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

import jeus.util.file.FileUtils;
import jeus.util.xmlrule.InvalidRuleException;

/**
 * Brings a jeus-*-dd.xml runtime descriptor to the descriptor version of this server (the
 * schema/jeus.xsd model). This server knows a single descriptor version, so there is no rule to
 * rewrite an older one with: a descriptor that matches the schema is kept as it is (copied when the
 * target differs) and one that does not is refused.
 */
public final class JeusDDVersionEndurer {
    private JeusDDVersionEndurer() {
    }

    public static void updateJeusDD(String source, String target, String deployProperties) throws InvalidRuleException {
        File sourceFile = new File(source);
        try {
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(JeusDDVersionEndurer.class.getClassLoader().getResource("schema/jeus.xsd"))
                    .newValidator().validate(new StreamSource(sourceFile));
            if (!sourceFile.getCanonicalFile().equals(new File(target).getCanonicalFile())) {
                FileUtils.copy(sourceFile, new File(target));
            }
        } catch (SAXException e) {
            throw new InvalidRuleException(source + " cannot be brought to the current descriptor version: " + e.getMessage());
        } catch (IOException e) {
            throw new InvalidRuleException(source + " cannot be read: " + e.getMessage());
        }
    }
}
