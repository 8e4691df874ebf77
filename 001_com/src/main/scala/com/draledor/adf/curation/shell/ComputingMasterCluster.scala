/**
  * This shell reads command line parameters and starts the node as specified in them.
  * ComputingMasterCluster starts a master node, ComputingWorkerCluster starts a worker node.
  */
package com.draledor.adf.curation.shell

import com.draledor.adf.curation
import com.draledor.adf.curation.CurationUtils
import com.draledor.adf.curation.grid.ComputingParam

object ComputingMasterCluster {

  /**
    * @param args command line parameters
    */
  def main(args: Array[String]): Unit = {
    val param = CurationUtils.parseCommandLine(args, classOf[ComputingParam])
    // These entry points repeat ComputingMaster and ComputingWorker exactly, so a change to
    // ComputingParam or to the ComputingNode start signatures must be made in both files.
    if (param.seedNods.isEmpty) curation.grid.ComputingNode.startMasterNode(param.port, param.jmxPort, param.htmlPort, param.host)()
    else curation.grid.ComputingNode.startMasterNode(param.port, param.jmxPort, param.htmlPort, param.host)(param.seedNods)
  }
}

object ComputingWorkerCluster {

  /**
    * @param args command line parameters
    */
  def main(args: Array[String]): Unit = {
    val param = CurationUtils.parseCommandLine(args, classOf[ComputingParam])
    curation.grid.ComputingNode.startWorker(param.port, param.jmxPort, param.htmlPort, param.host)(param.seedNods)
  }
}
