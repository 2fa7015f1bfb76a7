/**
 * Implemented by Game; none of its members are used.
 */
interface KeyConstants {
}
