/*
 * Configures the loop-break node, which has nothing to validate: its check always reports no
 * problem.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.Optional;

import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;

public class LoopBreakFlowConfigPlugin extends AbstractFlowConfigPlugin {


    @Override
    protected Optional<String> check() {
        // 没有检测
        return Optional.empty();
    }
}
