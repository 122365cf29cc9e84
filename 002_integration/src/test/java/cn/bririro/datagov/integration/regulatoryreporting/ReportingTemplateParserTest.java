/*
 * Unit checks of ReportingTemplateParser.fields, which answers the local names of the child
 * elements of the first matching record element. Refused input throws ReportingException with
 * status 400, whether the XML has a doctype, is malformed or has no usable record.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class ReportingTemplateParserTest {

    private static void refused(String xml, String recordElement) {
        assertThatThrownBy(() -> ReportingTemplateParser.fields(xml, recordElement))
                .isInstanceOfSatisfying(ReportingException.class, e -> assertThat(e.status).isEqualTo(400));
    }

    @Test
    void fieldsAreTheChildElementsOfTheFirstRecordInOrderByLocalName() {
        // Prefixes are dropped, text between elements is skipped, non-ASCII names are kept and the
        // second Loan record is ignored.
        assertThat(ReportingTemplateParser.fields(
                "<x:r xmlns:x=\"urn:a\"><x:Loan><x:id/>text<x:金额>1</x:金额></x:Loan><x:Loan><x:other/></x:Loan></x:r>", "Loan"))
                .containsExactly("id", "金额");
    }

    @Test
    void doctypesEntitiesAndMalformedOrUnusableTemplatesAreRefused() {
        // A doctype is refused whether it declares an external entity or only internal entities.
        refused("<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><r><Loan><a>&x;</a></Loan></r>", "Loan");
        refused("<!DOCTYPE r [<!ENTITY a \"aaaa\"><!ENTITY b \"&a;&a;&a;\">]><r><Loan><f>&b;</f></Loan></r>", "Loan");
        // Mismatched tags are malformed.
        refused("<r><Loan><a></Loan></r>", "Loan");
        // No element matches the record name.
        refused("<r><Row><a/></Row></r>", "Loan");
        // A repeated field name is refused.
        refused("<r><Loan><a/><a/></Loan></r>", "Loan");
        // A record with only text has no fields.
        refused("<r><Loan>no fields</Loan></r>", "Loan");
        // A record name containing a space is refused.
        refused("<r><Loan><a/></Loan></r>", "Loan name");
        // Blank input is refused.
        refused(" ", "Loan");
    }
}
