// Stand-in for the governance service's quality-remediation assist directory API, called members only.
package cn.bririro.datagov.governance.api.qualityremediation;

import java.io.Serializable;

public interface QualityRemediationAssistDirectory {

    /** One registered issue with its human-confirmed root cause, bound by their versions. */
    Context current(Selection selection);

    record Selection(long issueId, long rootCauseId) implements Serializable {}

    record Binding(long issueVersion, long rootCauseVersion, String fingerprint) implements Serializable {}

    record Issue(String title, String targetFqn, String severity) implements Serializable {}

    record RootCause(String category, String conclusion, String reason) implements Serializable {}

    /** The remediation form's unsaved text. */
    record TextDraft(String cause, String measure, String verificationMethod) implements Serializable {}

    record Context(Selection selection, Issue issue, RootCause root, Binding binding) implements Serializable {}
}
