/*
 * Exposes the node task assist context as a POST endpoint that requires the collection-node view
 * permission; it passes the posted selection to the service and wraps the result with `R.ok`.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.common.core.domain.R;
import cn.dev33.satoken.annotation.SaCheckPermission;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/collection-node-task-assist")
public class NodeTaskAssistController {
  private final NodeTaskAssistService service;

  public NodeTaskAssistController(NodeTaskAssistService service) {
    this.service = service;
  }

  /**
   * Validation, conflict and authority errors come from the service as exceptions; this method
   * adds no checks of its own.
   */
  @PostMapping("/context")
  @SaCheckPermission("aixun:integration:collection-node:view")
  public R<NodeTaskAssistApi.Context> current(
      @RequestBody NodeTaskAssistApi.Selection selection) {
    return R.ok(service.current(selection));
  }
}
