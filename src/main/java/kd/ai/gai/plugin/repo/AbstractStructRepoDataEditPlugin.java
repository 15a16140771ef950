package kd.ai.gai.plugin.repo;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the bill plug-ins of the structured repositories' data forms ({@code gai_table_repo},
 * {@code gai_repo_treedata}): the host's bill plug-in, whose import hooks the subclasses extend.
 */
public abstract class AbstractStructRepoDataEditPlugin extends AbstractBillPlugIn {
}
