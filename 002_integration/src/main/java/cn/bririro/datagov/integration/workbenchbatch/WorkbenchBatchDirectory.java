/*
 * Declares the draft operations batches rely on: checking session access for read or write,
 * listing and reading drafts, and generating, stopping or adopting one.
 */
package cn.bririro.datagov.integration.workbenchbatch;

import java.util.List;

public interface WorkbenchBatchDirectory { void requireSession(String sessionId,boolean write); List<WorkbenchBatchApi.Draft> list(String sessionId); WorkbenchBatchApi.Draft read(String id);
 WorkbenchBatchApi.Draft generate(String id,long version,String requestId,String instruction); WorkbenchBatchApi.Draft stop(String id,String requestId); WorkbenchBatchApi.Draft adopt(String id,long version,String requestId);}
