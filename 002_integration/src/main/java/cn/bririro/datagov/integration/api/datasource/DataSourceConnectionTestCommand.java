package cn.bririro.datagov.integration.api.datasource;

import java.io.Serializable;

/** Asks for a platform connection test of a saved source. */
public record DataSourceConnectionTestCommand(String reason) implements Serializable {}
