package cloud.synonia.client.data

/** Actions carried by [PipActionBus]. */
sealed class PipAction {
    /**
     * Data objects give each action structural equality and a readable toString.
     */
    data object Recenter : PipAction()
    data object ZoomIn : PipAction()
    data object ZoomOut : PipAction()
}
