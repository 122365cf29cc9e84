/*
 * Carries the acting user's id and the organisation scope that data-source operations run under.
 */
package cn.bririro.datagov.integration.datasource;

public record DataSourceAccessScope(long actorId, long orgScopeId) {}
